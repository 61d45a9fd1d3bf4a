package org.renvano.visor.gui.nodes

import java.util.UUID
import javax.swing.event.ListSelectionEvent
import org.apache.ignite.internal.visor.util.VisorTaskUtils._
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.common.table.VisorTable
import org.renvano.visor.gui.VisorGuiUtils
import java.awt.event._
import java.awt.Window
import com.jidesoft.swing.JideScrollPane
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper

/**
 * Select node for cache dialog. Provide interface for user to select node for cache query.
 *
 * @param nids Nodes IDs to choose from.
 * @param cacheName Cache name.
 * @param win Enclosing window.
 */
class VisorSelectCacheNodeDialog(
    nids: Iterable[UUID],
    cacheName: Option[String],
    win: Window)
    extends VisorDialog(win) {
    closeAct().setTooltip(<html><b>Closes</b> Select Cache Node Dialog</html>)

    private val cntLb = VisorNumberLabel("Cache Nodes:", <html><b>Number Of Nodes</b> => %s</html>, nids.size)

    private val mdl = new VisorSelectCacheNodeTableModel(VisorGuiModel.cindy.nodesFor(nids), cacheName)

    /** Table with resulted nodes. */
    private val nodesTbl = VisorTable(mdl, getName)

    private val ovrTbl = VisorOverlayBusyMessage(new JideScrollPane(nodesTbl), "No Nodes With Caches")

    /**
     * Performs node selection and closes dialog.
     */
    private val selNodeAct = VisorAction("Select Node", <html><b>Select Node</b> And Close Dialog</html>) ((e: ActionEvent) => { ok() })

    // Makes selNodeAct listens to double click and enter press.
    nodesTbl.setDoubleClickAndEnterActions(selNodeAct)

    nodesTbl.addPopup(nodesTbl.popupActions: _*)
    nodesTbl.singleSelection()
    nodesTbl.addSelectionListener((_: ListSelectionEvent) => selNodeAct.setEnabled(nodesTbl.getSelectedRowCount == 1 || nodesTbl.getRowCount == 1))

    private val escapedName = escapeName(cacheName getOrElse "n/a")

    private val helper = VisorMigLayoutHelper(this, "ins 10, wrap", "[fill,grow]", "[][fill,grow]10[]")

    helper.
        addBanner("node", "Select Node",
            "Choose Node To Execute Query" + (if (cacheName.nonEmpty) s" For Cache: {${VisorGuiUtils.shorten(escapedName, 35, true)}:b}" else ""),
            optionalTip(cacheName.nonEmpty && escapedName.length > 35, <html>Choose Node To Execute Query For Cache: <b>{escapedName}</b></html>)).
        addPanel("[]push[]5[]15[]5[]", cntLb, nodesTbl.popupActions).
        add(ovrTbl.layered()).
        addButtonsPanel("[]15[]", selNodeAct, closeAct)

    setEscAction(closeAct)

    notResizable(700, 400)

    // Select the first row.
    nodesTbl.selectRow(0)

    /**
     * Gets ID of the selected node.
     *
     * @return Selected node ID.
     */
    def selectedNodeId(): Option[UUID] = Option(mdl.selectedId())
}
