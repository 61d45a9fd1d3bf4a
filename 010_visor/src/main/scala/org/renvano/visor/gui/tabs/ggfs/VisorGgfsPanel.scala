package org.renvano.visor.gui.tabs.ggfs

import com.jidesoft.grid.SortableTableModel
import com.jidesoft.swing.JideScrollPane
import javax.swing.SwingUtilities._
import javax.swing.event.{ListSelectionEvent, ListSelectionListener}
import javax.swing.JPanel
import org.renvano.visor.fs.VisorFile
import org.renvano.visor.fs.ggfs.VisorGgfsFileSystem
import org.renvano.visor.fs.local.VisorLocalFileSystem
import org.renvano.visor.gui.common.VisorAction
import org.renvano.visor.gui.common.VisorButton
import org.renvano.visor.gui.common.VisorOverlayMessage
import org.renvano.visor.gui.common.VisorStyledLabel
import org.renvano.visor.gui.common.table._
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.{VisorGuiUtils, VisorFormat, VisorGuiManager}
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.nodes.VisorNodesActions
import scala.collection.mutable.ArrayBuffer

/**
 * GGFS panel with GGFS table and GGFS configuration button.
 */
class VisorGgfsPanel(
    mdl: VisorGgfsTableModel,
    emptyAsAll: Boolean = true
) extends JPanel with VisorGgfsSelector with VisorDynamicTableModelListener {
    // Configuration action..
    private[this] val configAct = VisorAction(name = "Config",
        tip = "<html>" +
        "Open <b>Config Dialog</b> For Selected GGFS" +
        "</html>", icon = "environment_information") { _ =>
        selectedFileSystems().headOption.foreach(g =>
            VisorGgfsConfigurationDialog.openFor(g, windowForComponent(VisorGgfsPanel.this))
        )
    }

    // GGFS manager tab count.
    private[this] var fsmTabCnt = 0

    // Manager action.
    private[this] val managerAct = VisorAction(name = "Manager",
        tip = "<html>" +
        "Open <b>File Manager Tab</b> For Selected File Systems" +
        "</html>",
        icon = "folder") { _ =>
        fsmTabCnt += 1

        val leftInitialFolder = VisorLocalFileSystem.home

        val rightInitialFolder: VisorFile = selectedFileSystems().headOption match {
            case Some(name) => new VisorGgfsFileSystem(name).root
            case _ => leftInitialFolder // Use local file system as initial folder.
        }

        VisorGuiManager.frame.openFileManagerTab(fsmTabCnt, leftInitialFolder, rightInitialFolder)
    }

    // Group action.
    private[this] val groupAct = VisorAction(name = "Group",
        tip = "<html>" +
        "Open <b>Group Tab</b> With Nodes For Selected GGFS" +
        "</html>",
        icon = "link") { _ =>
        selectedFileSystems().foreach(name =>
            VisorNodesActions.groupNodes(
                VisorGuiModel.cindy.ggfsNodes(name),
                windowForComponent(VisorGgfsPanel.this),
                "Nodes of " + name
            )
        )
    }

    // Add table.
    private[this] val tbl = new VisorTable(mdl)

    tbl.doubleClickOrEnter = () => managerAct.actionPerformed(null)

    // Add table with overlay.
    private[this] val ovrMsg = VisorOverlayMessage(
        new JideScrollPane(tbl), "No GGFS Found", "Make sure you connected to the right grid.")

    mdl.dynamicListener = this

    mdl.sortableTable = tbl

    // Add total label.
    private[this] val totalLb = VisorStyledLabel(styledTotal(VisorGuiModel.cindy.allGgfs.size))

    // Selected label.
    private[this] val selLb = VisorStyledLabel(styledSelected(0))

    // Components.
    private[this] val filterTf = VisorTableFilterTextField(mdl,
        "Filter:", "<html>Dynamically <b>Filter</b> File Systems By Name</html>")

    // Construction.
    VisorMigLayoutHelper(this, "ins 0, wrap", "[fill, grow]", "[]5[fill,grow]")
        .add(VisorMigLayoutHelper(new JPanel, "ins 0", "[]15[]15[][]push[]10[]10[]5[]10[]10[]10[]")
            .add(totalLb)
            .add(selLb)
            .add(filterTf.nameLabel)
            .add(filterTf)
            .add(VisorButton(configAct))
            .add(VisorButton(managerAct))
            .add(VisorButton(groupAct))
            .add(VisorButton(tbl.selectAllAction))
            .add(VisorButton(tbl.selectNoneAction))
            .add(VisorButton(tbl.copyRowsAction))
            .add(VisorButton(tbl.exportAction))
            .container)
        .add(ovrMsg.layered)

    // Listen to table selection changes.
    tbl.getSelectionModel.addListSelectionListener(new ListSelectionListener {
        override def valueChanged(evt: ListSelectionEvent) {
            if (!evt.getValueIsAdjusting)
                onChange()
        }
    })

    // Add popup menu.
    tbl.addPopup(Some(Seq(configAct, managerAct, groupAct, null) ++ tbl.defaultPopupActs))

    mdl.addTableModelUpdateListeners(this, beforeUpdate, afterUpdate)

    // Save tables selection.
    private[this] var sel = Seq.empty[String]

    override def updated(changed: Boolean) {
        super.updated(changed)

        if (changed)
            onChange()
    }

    /**
     * Construct text for total label.
     *
     * @param cnt Total count.
     * @return Text for total label.
     */
    private[this] def styledTotal(cnt: Int) = VisorFormat.styledCount("File Systems:", cnt, false)

    /**
     * Construct text for selected label.
     *
     * @param cnt Selected count.
     * @return Text for selected label.
     */
    private[this] def styledSelected(cnt: Int) = VisorFormat.styledCount("Selected:", cnt, emptyAsAll)

    /**
     * Gets list of selected file systems.
     */
    private[this] def selectedFileSystems(): Seq[String] = {
        val sm = tbl.getSelectionModel

        val fss = ArrayBuffer.empty[String]

        for (i <- 0 until mdl.getRowCount)
            if (sm.isSelectedIndex(i))
                fss += mdl.getValueAt(tbl.getActualRowAt(i), 0).asInstanceOf[String]

        if (fss.isEmpty && emptyAsAll)
            for (i <- 0 until mdl.getRowCount)
                fss += mdl.getValueAt(tbl.getActualRowAt(i), 0).asInstanceOf[String]

        fss.toSeq
    }

    /**
     * Selection change handler.
     */
    private[this] def onChange() = VisorGuiUtils.eventQueue {
        val hasRows = mdl.getRowCount > 0

        val selGgfs = selectedFileSystems()

        groupAct.setEnabled(hasRows)

        // Configuration requested for one GGFS only.
        configAct.setEnabledAndTip(selGgfs.size == 1,
            if (selGgfs.size == 1) <span>Open <b>Config Dialog</b> For Selected GGFS</span>
            else <span>Select <b>Single</b> GGFS To Show Its Configuration</span>
        )

        ovrMsg.setVisible(!hasRows)

        totalLb.setStyledText(styledTotal(VisorGuiModel.cindy.allGgfs.size))
        selLb.setStyledText(styledSelected(tbl.getSelectedRowCount))

        val evt = new VisorGgfsSelectionEvent() {
            val fss = selGgfs
            val source = VisorGgfsPanel.this
            val emptyAsAll = VisorGgfsPanel.this.emptyAsAll
        }

        fireFileSystemsChanged(evt)
    }

    /**
     * Gets selection key.
     *
     * @param mdl Table model.
     * @param row Row index.
     */
    private[this] def selKey(mdl: SortableTableModel, row: Int): String =
        mdl.getValueAt(row, 0).asInstanceOf[String]

    /**
     * Before update handler.
     */
    private[this] def beforeUpdate() {
        sel = tbl.saveSelection(selKey)
    }

    /**
     * After update handler.
     */
    private[this] def afterUpdate() {
        tbl.restoreSelection(sel, selKey)
    }
}
