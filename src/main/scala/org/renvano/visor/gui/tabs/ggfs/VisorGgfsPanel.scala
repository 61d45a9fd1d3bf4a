package org.renvano.visor.gui.tabs.ggfs

import java.awt.event.MouseEvent
import javax.swing.event.{ListSelectionEvent, ListSelectionListener}
import scala.collection.mutable.ArrayBuffer
import com.jidesoft.swing.JideScrollPane
import com.jidesoft.grid.SortableTableModel
import java.util.UUID
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.fs.local.VisorLocalFileSystem
import org.renvano.visor.gui._
import org.renvano.visor.fs.hadoop.VisorGgfsFileSystem
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.common.table.{VisorDynamicTableModelListener, VisorTableFilterTextField, VisorTable}
import org.renvano.visor.gui.model.data.VisorGgfs
import org.renvano.visor.gui.nodes.VisorNodesActions
import org.renvano.visor.gui.msgbox.VisorMessageBox
import VisorGuiUtils._
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import javax.swing.JPanel

/**
 * Visor GGFS panel.
 */
class VisorGgfsPanel(emptyAsAll: Boolean = true)
    extends VisorPanel
        with VisorRelatedPanelObserver[String]
        with VisorRelatedPanelListener[UUID]
        with VisorDynamicTableModelListener {
    /** Last selected node IDs. */
    private var lastSelNodes: Seq[UUID] = Seq.empty

    /**
     * Nodes selection handler.
     *
     * @param nodeIds Selected node IDs.
     */
    @impl def onRelatedChanged(nodeIds: Seq[UUID]) {
        lastSelNodes = nodeIds
    }

    /** GGFS table model. */
    private[this] val mdl = new VisorGgfsTableModel()

    /** Configure GGFS action. */
    private[this] val configAct = VisorAction(name = "Config", icon = "environment_information", body = _ =>
        selectedFileSystems.headOption.foreach(g =>
            VisorGgfsConfigurationDialog.openFor(g.name, lastSelNodes.headOption, win)))

    /** Open File Manager action. */
    private[this] val mgrAct = VisorAction(
        name = "Manager",
        tooltip = xmlElementToString(<html>Open <b>File Manager Tab</b> For Selected GGFS Instances</html>),
        icon = "folder",
        body = _ => openFileManager())

    /** Open group nodes tab action. */
    private[this] val groupAct = VisorAction(
        name = "Group",
        tooltip = xmlElementToString(<html>Open <b>Group Tab</b> With Nodes For Selected GGFS Instance</html>),
        icon = "link",
        body = _ =>
            selectedFileSystems.foreach(g =>
                VisorNodesActions.groupNodes(VisorGuiModel.cindy.ggfsNodes(g.name), win, "Nodes of " + g.name)))

    /** Reset metrics action. */
    private[this] val resetAct = VisorAction(
        name = "Reset",
        tooltip = xmlElementToString(<html>Reset <b>Metrics</b> For Selected GGFS Instances</html>),
        icon = "clock_history",
        body = _ => {
            if (VisorMessageBox.ask(this, "Reset GGFS Metrics",
                "Are you sure you want to reset metrics for selected GGFS instances?")) {
                VisorGgfsResetMetricsDialog.openFor(selectedFileSystems, win)
            }
        })

    /** Format GGFS action. */
    private[this] val formatAct = VisorAction(name = "Format", icon = "brush", body = _ => {
        if (VisorMessageBox.ask(this, "Format Selected GGFS",
            "Are you sure you want to format selected GGFS instances?")) {
            VisorGgfsFormatDialog.openFor(selectedFileSystems, win)
        }
    })

    /** Open GGFS profiler action. */
    private[this] val profilerAct  = VisorAction(
        name = "Profiler",
        tooltip = xmlElementToString(<html>Open <b>GGFS Profiler Tab</b> For Selected File Systems</html>),
        icon = "control_panel",
        body = _ =>
            selectedFileSystems.foreach(ggfs => {
                VisorGuiManager.frame.openGgfsProfilerTab(ggfs.name, None)
            }))

    /** GGFS table. */
    private[this] val tbl = new VisorTable(mdl)

    tbl.doubleClickOrEnter = () => mgrAct.actionPerformed(null)

    /** Overlay message. */
    private[this] val ovrMsg = VisorOverlayBusyMessage(new JideScrollPane(tbl),
        "No GGFS Found", "Make sure you connected to the right grid.")

    mdl.dynamicListener = this
    mdl.setOverlay(ovrMsg)

    /** Total ggfs label. */
    private[this] val totalLb = VisorStyledLabel(styledTotal(VisorGuiModel.cindy.allGgfs.size))

    /** Selected ggfs label. */
    private[this] val selLb = VisorStyledLabel(styledSelected(0))

    /** Table filter. */
    private[this] val filterTf = VisorTableFilterTextField(mdl, "Filter:",
        xmlElementToString(<html>Dynamically <b>Filter</b> GGFS Instances By Name</html>))

    // Add controls.
    VisorMigLayoutHelper(this, "ins 0, wrap", "[fill, grow]", "[]5[fill,grow]")
        .add(VisorMigLayoutHelper(new JPanel, "ins 0",
            "[]15[]15[][]15[]push[]15[]15[]15[]15[]15[]15[]5[]15[]5[]")
            .add(totalLb)
            .add(selLb)
            .add(filterTf.nameLabel)
            .add(filterTf)
            .add(new VisorLink(
                xmlElementToString(<html><u>GGFS Modes</u></html>),
                xmlElementToString(<html>Click To See <b>GGFS Modes Color Codes</b></html>),
                (_: MouseEvent) => VisorGgfsModesColorsDialog.openFor(win)))
            .add(VisorButton(configAct))
            .add(VisorButton(mgrAct))
            .add(VisorButton(profilerAct))
            .add(VisorButton(groupAct))
            .add(VisorButton(resetAct))
            .add(VisorButton(formatAct))
            .add(VisorButton(tbl.selectAllAction))
            .add(VisorButton(tbl.selectNoneAction))
            .add(VisorButton(tbl.copyRowsAction))
            .add(VisorButton(tbl.exportAction)).container)
        .add(ovrMsg.layered)

    tbl.getSelectionModel.addListSelectionListener(new ListSelectionListener {
        @Override def valueChanged(evt: ListSelectionEvent) {
            if (!evt.getValueIsAdjusting)
                onChange()
        }
    })

    tbl.addPopup(Some(Seq(
        configAct,
        mgrAct,
        profilerAct,
        groupAct,
        resetAct,
        formatAct,
        null) ++ tbl.popupActions))

    mdl.addTableModelUpdateListeners(this, () => beforeUpdate(), () => afterUpdate())

    /**
     * Styled total text.
     *
     * @param cnt Count.
     */
    private[this] def styledTotal(cnt: Int) =
        VisorFormat.styledCount("File Systems:", cnt)

    /**
     * Styled selected text.
     *
     * @param cnt Count.
     */
    private[this] def styledSelected(cnt: Int) =
        VisorFormat.styledCount("Selected:", cnt, emptyAsAll)

    /**
     * Gets selected ggfs.
     */
    private[this] def selectedFileSystems(): Seq[VisorGgfs] = {
        val sm = tbl.getSelectionModel

        val fss = ArrayBuffer.empty[VisorGgfs]

        (0 until mdl.getRowCount) foreach (
            i => if (sm.isSelectedIndex(i)) fss += mdl.getRowModel(tbl.getActualRowAt(i)))

        // If selection is empty then it will be interpreted as 'all'.
        if (fss.isEmpty && emptyAsAll)
            for (i <- 0 until mdl.getRowCount)
                fss += mdl.getRowModel(tbl.getActualRowAt(i))

        fss.toSeq
    }

    override def updated(changed: Boolean) {
        super.updated(changed)

        if (changed)
            onChange()
    }

    /**
     * Tells the related panels the current selection.
     */
    def updated() {
        onChange()
    }

    /**
     * Refreshes model data.
     */
    def updatePanel() {
        mdl.refreshAsync()
    }

    /**
     * Cleans up model.
     */
    def cleanup() {
        mdl.cleanup()
    }

    override def focusDefaultActiveComponent() {
        tbl.requestFocusInWindow()
    }

    /**
     * Selection change handler.
     */
    private[this] def onChange() {
        eventQueue {
            val hasRows = mdl.getRowCount > 0

            val selGgfs = selectedFileSystems

            // Enable actions if there are rows.
            resetAct.setEnabled(hasRows)
            profilerAct.setEnabled(hasRows)
            groupAct.setEnabled(hasRows)
            resetAct.setEnabled(hasRows)

            // Exactly one selected.
            val single = selGgfs.size == 1

            configAct.setEnabledAndTip(single,
                <span>Open <b>Config Dialog</b> For Selected GGFS Instance</span>,
                <span>Select <b>Single</b> GGFS Instance To Show Its Configuration</span>
            )

            // At least one GGFS selected.
            formatAct.setEnabledAndTip(selGgfs.nonEmpty,
                <html><b>Format</b> Selected GGFS Instances</html>,
                <span>Select GGFS Instances To <b>Format</b></span>
            )

            // Update labels.
            totalLb.setStyledText(styledTotal(VisorGuiModel.cindy.allGgfs.size))
            selLb.setStyledText(styledSelected(tbl.getSelectedRowCount))

            fireFiltered(selGgfs.map(_.name))
        }
    }

    /** Selected keys. */
    private[this] var sel = Seq.empty[String]

    /**
     * @param mdl Model.
     * @param row Row in model.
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

    /**
     * Open file manager on the selected GGFS instance.
     */
    private[this] def openFileManager() {
        ovrMsg.showIcon()

        mgrAct.setEnabled(false)

        val leftInitialFolder = VisorLocalFileSystem.home

        spawn(() => {
            try {
                val rightRootFolder = selectedFileSystems.headOption match {
                    case Some(ggfs) =>
                        try {
                            VisorGgfsFileSystem.connect(ggfs).root
                        }
                        catch {
                            case e: Exception =>
                                edtInvokeAndWait {
                                    VisorMessageBox.omg(this,
                                        "Visor failed to connect to GGFS instance: " + ggfs.name, e)
                                }

                                leftInitialFolder
                        }
                    case None =>
                        leftInitialFolder
                }

                eventQueue {
                    VisorGuiManager.frame.openFileManagerTab(leftInitialFolder, rightRootFolder)
                }
            }
            finally {
                eventQueue {
                    ovrMsg.showMessage(mdl.getRowCount == 0)

                    mgrAct.setEnabled(true)
                }
            }
        })
    }
}
