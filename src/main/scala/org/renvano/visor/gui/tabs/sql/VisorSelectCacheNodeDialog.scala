package org.renvano.visor.gui.tabs.sql

import java.awt.Window

import org.renvano.visor.gui.common._
import org.renvano.visor.gui.model.VisorGuiModel.cindy
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.nodes.VisorNodesTable

import java.util.UUID

/**
 * Select node via dialog.
 */
class VisorSelectCacheNodeDialog (nids: Seq[UUID], win: Window) extends VisorDialog(win) {
    private[this] val cntLb = {
        val act = closeAct
        act.setTooltip(<html><b>Closes</b> Select Cache Node Dialog</html>)

        VisorNumberLabel("Nodes:", <html><b>Number Of Nodes</b> => %s</html>, nids.size)
    }

    private[this] val nodesTbl = new VisorNodesTable(
        cindy.nodesFor(nids),
        Seq("No Nodes With Caches", "Make sure you connected to the right grid."),
        None
    )

    private val selNodeAct = VisorAction("Select Node", <html><b>Select Node</b> And Close Dialog</html>) (e => ok())

    // Add Double and Enter mouse clicks listeners.
    nodesTbl.setDoubleClickAndEnterActions(selNodeAct)

    // Add popup menu.
    nodesTbl.addPopup(nodesTbl.popupActions)

    nodesTbl.singleSelection

    VisorMigLayoutHelper(this, "ins 10, wrap", "[fill,grow]", "[][fill,grow]10[]").
        addBanner("node", "Select Node", "Choose Node To Execute Query").
        addPanel(
            "[]push[]5[]15[]5[]",
            Seq(cntLb, nodesTbl.selectAllAction, nodesTbl.selectNoneAction,
            nodesTbl.copyRowsAction, nodesTbl.exportAction)).
        add(nodesTbl.overlay.layered).
        addButtonsPanel("[]15[]", Seq(selNodeAct, closeAct))

    setEscAction(closeAct)

    notResizable(650, 400)

    // Initialize default select row position.
    nodesTbl.selectRow(0)

    /**
     * @return Selected node id.
     */
    def selectedNodeId(): Option[UUID] = {
        closeStatus match {
            case 0 => Option(nodesTbl.selectedId)
            case _ => None
        }
    }
}
