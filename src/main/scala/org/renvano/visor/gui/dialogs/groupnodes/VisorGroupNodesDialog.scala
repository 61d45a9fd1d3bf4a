package org.renvano.visor.gui.dialogs.groupnodes

import java.awt.Window
import java.util.UUID
import com.jidesoft.swing.JideScrollPane
import org.renvano.visor.gui.VisorGuiManager
import org.renvano.visor.gui.common.{VisorActionValidateDocumentListener, VisorAction, VisorRelatedPanelListener, VisorDialog,
    VisorValueTextField, VisorNumberLabel, VisorSelectedNumberLabel, VisorDialogBanner, VisorButton}
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.msgbox.VisorMessageBox
import org.renvano.visor.gui.nodes.VisorNodesTable
import javax.swing._
import org.renvano.visor.gui.VisorGuiUtils._

/**
 * Dialog that groups selected nodes into a new static group.
 */
final private class VisorGroupNodesDialog(nids: Seq[UUID], win: Window, grpName: Option[String] = None) extends VisorDialog(win) {
    assert(nids != null)
    assert(nids.nonEmpty)

    closeAct.setTooltip(<html><b>Closes</b> New Nodes Group Dialog</html>)

    private[this] val grpAct = VisorAction("Group", <html><b>Group</b> Selected Nodes</html>, "link", initialEnabled = false, body = _ => group())

    val rmvAct = VisorAction("Remove", icon = "table_row_delete", body = _ => removeNodes())

    private[this] def removeNodes() {
        if (VisorMessageBox.confirm(this, "Remove Nodes", <html>
                Are you sure you want to remove <b>{tbl.getSelectedRowCount}</b>
                {plural(tbl.getSelectedRowCount, "node", "nodes")} from group?
            </html>
        )) tbl.removeSelectedNodes()
    }

    private[this] val grpNameTf = VisorValueTextField("Group Name:", xmlElementToString(<html><b>Name Of Group</b> Cannot Be Longer Than <b>45</b> Characters</html>), 45, 45)

    grpNameTf.getDocument.addDocumentListener(new VisorActionValidateDocumentListener(grpAct))

    grpName.foreach(grpNameTf.setText)

    /**
     * Group action handler.
     */
    private[this] def group() {
        val grpName = grpNameTf.getText.trim()

        if (VisorGuiManager.frame.hasTab(grpName)) {
            VisorMessageBox.wtf(this, <html>Group with such name already exists: <b>{grpName}</b></html>)

            grpNameTf.requestFocusInWindow()
        }
        else {
            VisorGuiManager.frame.addGroupTab(grpName, tbl.nodeIds)

            close()
        }
    }

    /** Table with nodes. */
    private[this] val tbl = new VisorNodesTable(VisorGuiModel.cindy.nodes.filter(n => nids.contains(n.id)),
        Seq("Topology Is Empty", "Make sure you are connected to the right grid."), removingPossible = true)

    tbl.setDoubleClickAndEnterActions(null, grpAct)
    tbl.addPopup()

    tbl.addRelated(new VisorRelatedPanelListener[UUID]() {
        def onRelatedChanged(related: Seq[UUID]) {
            totalLbl.setNumber(tbl.getRowCount)
            selectedLbl.setSelected(tbl.getSelectedRowCount, true)

            updateRemoveActionState()
        }
    })

    /** Nodes can be removed only while some but not all of them are selected. */
    private[this] def updateRemoveActionState() {
        rmvAct.setEnabledAndTip(
            tbl.getSelectedRowCount > 0 && tbl.getSelectedRowCount < tbl.getRowCount,
            <span><b>Remove</b> Selected Nodes From Group</span>,
            <span>Impossible To Remove All Nodes From Group</span>
        )
    }

    /** Label that show total number of nodes. */
    private[this] val totalLbl = VisorNumberLabel("All Nodes:",
        xmlElementToString(<html><b>Total Number</b> Of Nodes => %s</html>), nids.size)

    /** Label that show number of selected nodes. */
    private[this] val selectedLbl = VisorSelectedNumberLabel(xmlElementToString(<html><b>Number Of Selected</b> Nodes => %s</html>))

    {
        val helper = VisorMigLayoutHelper(this, "ins 10, wrap", "[fill,grow]", "[][]10[][fill,grow]10[]")
            .add(new VisorDialogBanner("link_new", "New Nodes Group", "Group Type: {Static:b}"), "north")
            .add(grpNameTf.nameLabel)
            .add(grpNameTf)
            .add(VisorMigLayoutHelper(new JPanel, "ins 0", "[]15[]push[]15[]5[]15[]5[]")
                .add(totalLbl)
                .add(selectedLbl)
                .add(VisorButton(rmvAct))
                .add(VisorButton(tbl.selectAllAction))
                .add(VisorButton(tbl.selectNoneAction))
                .add(VisorButton(tbl.copyRowsAction))
                .add(VisorButton(tbl.exportAction))
                .container)
            .add(new JideScrollPane(tbl))

        helper.add(VisorMigLayoutHelper(new JPanel, "ins 0", "[]15[]")
            .add(VisorButton(grpAct))
            .add(VisorButton(closeAct))
            .container, "w pref!, center")
    }

    setDefaultAction(grpAct, false)

    setEscAction(closeAct)

    updateRemoveActionState()

    notResizable(650, 400)
}

/**
 * Companion object.
 */
object VisorGroupNodesDialog {
    /**
     * Shows group nodes dialog.
     *
     * @param nids Collection of nodes IDs to display in this dialog.
     * @param win Parent window.
     * @param grpName Group name.
     */
    def openFor(nids: Seq[UUID], win: Window, grpName: String = "") {
        new VisorGroupNodesDialog(nids, win, Option(grpName)).centerShow()
    }
}
