package org.renvano.visor.gui.dialogs.groupnodes

import org.renvano.visor.gui.VisorGuiUtils.xmlElementToString
import org.renvano.visor.gui.common.{VisorButton, VisorDialog}
import java.awt.Window
import org.renvano.visor.gui.common.VisorAction
import org.renvano.visor.gui.common.VisorNumberLabel
import org.renvano.visor.gui.common.table.{VisorTable, VisorTableModel}
import org.renvano.visor.gui.common.renderers.VisorTextCellRenderer
import org.renvano.visor.gui.{VisorGuiManager, VisorGuiUtils}
import java.util.UUID
import org.renvano.visor.gui.nodes.VisorNodesActions
import javax.swing.JPanel
import javax.swing.table.AbstractTableModel
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import com.jidesoft.swing.JideScrollPane
import collection.mutable.ArrayBuffer
import org.renvano.grid.util.scala.impl

/**
 * Dialog to select or create node group.
 */
class VisorGroupNodesChooserDialog(nids: Seq[UUID], win: Window) extends VisorDialog(win) {
    assert(nids != null)
    assert(nids.nonEmpty)

    closeAct.setTooltip(<html><b>Closes</b> Select Or Create Group Dialog</html>)

    private[this] val mdl = new VisorGroupNodesTableModel(nids)

    /** Create group action. */
    private[this] val createGrpAct = VisorAction("Create",
        <html><b>Creates</b> New Group</html>, "link_new", body = { _ =>
            close()

            VisorNodesActions.createNodesGroup(nids, win)
        })

    /** Join group action. */
    private[this] val joinGrpAct: VisorAction = VisorAction("Join",
        <html><b>Joins</b> Node To Selected Group</html>, "link_add", initialEnabled = mdl.getRowCount > 0, body = { _ =>
            VisorGuiManager.frame.grpTabs.find(_.name == mdl.getValueAt(tbl.getSelectedRow, 0)).foreach(tab => {
                tab.addNodes(nids)

                VisorGuiManager.frame.openTab(tab)
            })

            close()
        })

    private[this] val tbl = VisorTable(mdl)

    tbl.singleSelection()
    tbl.setDoubleClickAndEnterActions(joinGrpAct)

    if (mdl.getRowCount > 0)
        tbl.selectRow(0)

    tbl.addSelectionListener(e => if (!e.getValueIsAdjusting) joinGrpAct.setEnabled(tbl.getSelectedRow >= 0))

    val cntLbl = VisorNumberLabel("Possible Groups:",
        VisorGuiUtils.xmlElementToString(<html><b>Total Number</b> Of Possible Groups => %s</html>)).setNumber(mdl.getRowCount)

    // Create layout.
    VisorMigLayoutHelper(this, "ins 10, wrap", "[fill,grow]", "[][fill,grow]10[]").
        addBanner("link_add", "Select Or Create Group", "Node: " + VisorGuiUtils.shortUUID(nids.head)).
        add(VisorMigLayoutHelper(new JPanel(), "ins 0", "[]push[]15[]5[]").
            add(cntLbl).
            add(VisorButton(tbl.selectNoneAction)).
            add(VisorButton(tbl.copyRowsAction)).
            add(VisorButton(tbl.exportAction)).container).
        add(new JideScrollPane(tbl)).
        add(VisorMigLayoutHelper(new JPanel(), "ins 0", "[]15[]15[]").
            add(VisorButton(createGrpAct)).
            add(VisorButton(joinGrpAct)).
            add(VisorButton(closeAct)).container,
            "w pref!, center")

    setDefaultAction(joinGrpAct)

    setEscAction(closeAct)

    notResizable(425, 350)

    VisorGuiUtils.edtInvokeLater(tbl.requestFocusInWindow())
}

/**
 * Launcher object for dialog.
 */
object VisorGroupNodesChooserDialog extends Serializable {
    /**
     * Open dialog.
     */
    def openFor(nids: Seq[UUID], win: Window) {
        new VisorGroupNodesChooserDialog(nids, win).centerShow()
    }
}

/**
 * Groups table model.
 */
class VisorGroupNodesTableModel(nids: Seq[UUID])
    extends AbstractTableModel with VisorTableModel {
    /** Rows: names of groups that miss at least one of the nodes. */
    val rows: ArrayBuffer[String] =
        VisorGuiManager.frame.grpTabs.filter(gt => (nids diff gt.nids).nonEmpty).map(_.name).sortBy(v => v)

    @impl def getRowCount: Int = rows.size

    @impl def getColumnCount: Int = 1

    override def getColumnName(col: Int): String = "Group Name"

    @impl def getToolTipText(col: Int): String = VisorGuiUtils.xmlElementToString(
        <html><b>Group Name</b>{SORT_TOOLTIP_HTML}</html>
    )

    /**
     * @param col Column index in model.
     * @return Cell renderer.
     */
    @impl def cellRenderer(col: Int): VisorTextCellRenderer = {
        new VisorTextCellRenderer(2)
    }

    @impl def valueAt(row: Int, col: Int): String = rows(row)

    @impl def selectionKeyAt(actualRow: Int) = rows(actualRow)
}
