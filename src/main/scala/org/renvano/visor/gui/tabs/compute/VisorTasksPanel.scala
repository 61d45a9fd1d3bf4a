package org.renvano.visor.gui.tabs.compute

import com.jidesoft.swing.JideScrollPane
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui._
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.common.table.{VisorTable, VisorTableFilterTextField, VisorTableSelectionMode}
import org.renvano.visor.gui.common.table.VisorTableSelectionMode.VisorTableSelectionMode
import org.renvano.visor.gui.VisorGuiUtils.eventQueue
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.pref.VisorPreferences
import java.awt.event.ActionEvent
import java.util.UUID
import javax.swing.{JPanel, ListSelectionModel}
import javax.swing.event.ListSelectionEvent

/**
 * Creates new panel with Visor Compute tasks.
 *
 * @param detail Panel to show detail of selected tasks.
 * @param toggleTaskMonitoringAct Action for enabling and disabling tracking of tasks.
 * @param selMode Mode for tasks selection.
 * @param emptyAsAll Treat empty as all.
 */
class VisorTasksPanel(
    detail: VisorTasksSessionsPanel,
    toggleTaskMonitoringAct: VisorAction,
    selMode: VisorTableSelectionMode = VisorTableSelectionMode.MULTIPLE,
    emptyAsAll: Boolean = true
) extends VisorPanel with VisorCompoundUpdateListener with VisorMasterPanelListener[UUID] {
    assert(toggleTaskMonitoringAct != null)
    assert(selMode != null)

    private[this] val titleLb = VisorNumberLabel("Tasks:", VisorGuiUtils.xmlElementToString(
        <html><b>Total Number</b> Of Tasks Showing => %s</html>
    ))

    private[this] val selLb = VisorSelectedNumberLabel(VisorGuiUtils.xmlElementToString(
        <html><b>Number Of Selected</b> Tasks => %s</html>
    ))

    private[this] val mdl = new VisorTasksTableModel
    private[this] val tbl = VisorTable(mdl)

    private[compute] val filterTf = VisorTableFilterTextField(mdl, "Name Filter:", VisorGuiUtils.xmlElementToString(
        <html>Dynamically <b>Filter</b> Tasks and Sessions Tables By Task Name</html>
    ))

    private[this] val showSysTasksCh = VisorCheckBox(
        text = "Show System Tasks",
        tip = "Show Internal Grid Tasks In Tasks List",
        selected = VisorPreferences.isShowSystemTasks,
        act = (_: ActionEvent) => showSystemTasksChChanged()
    )

    /**
     * Listener for show system tasks events.
     */
    private[this] def showSystemTasksChChanged() {
        VisorPreferences.setShowSystemTasks(showSysTasksCh.isSelected)

        mdl.showSysTasks = showSysTasksCh.isSelected

        VisorTasksPanel.this.mdl.updateModelAsync()
    }

    /** Last selected tasks names. */
    private[this] var lastSelectedTaskNames: Seq[String] = Seq[String](null)

    // Overlay message for the tasks table.
    private[this] val ovrMsg = VisorOverlayBusyMessage(new JideScrollPane(tbl), "No Tasks", "Were any tasks executed?",
        Map("here" → toggleTaskMonitoringAct))

    // Set cross-link.
    mdl.setCompoundUpdateListener(this)
    mdl.setOverlay(ovrMsg)

    {
        val panel = VisorMigLayoutHelper(new JPanel(), "ins 0", "[]15[]15[][]15[]push[]5[]15[]5[]")
            .add(titleLb)
            .add(selLb)
            .add(filterTf.nameLabel)
            .add(filterTf)
            .add(showSysTasksCh)
            .add(VisorButton(tbl.selectAllAction))
            .add(VisorButton(tbl.selectNoneAction))
            .add(VisorButton(tbl.copyRowsAction))
            .add(VisorButton(tbl.exportAction)).container

        VisorMigLayoutHelper(this, "ins 0, wrap", "[fill,grow]", "[][fill,grow]")
            .add(panel)
            .add(ovrMsg.layered)

        // Configure tasks table.
        selMode match {
            case VisorTableSelectionMode.SINGLE ⇒ tbl.setSelectionMode(ListSelectionModel.SINGLE_SELECTION)
            case VisorTableSelectionMode.MULTIPLE ⇒ tbl.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION)
        }

        updateLabels(0, 0)
    }

    tbl.addSelectionListener((e: ListSelectionEvent) => {
        if (!e.getValueIsAdjusting && !isCompoundUpdate)
            onTableSelectionOrDataChange()
    })

    @impl def updated() {
        eventQueue(onTableSelectionOrDataChange())
    }

    /**
     * Clears selection in tables.
     */
    def clearSelection() {
        tbl.clearSelection()
        detail.clearSelection()
    }

    /**
     * Updates labels with counts.
     *
     * @param t Total count.
     * @param s Selected count.
     */
    private[this] def updateLabels(t: Int, s: Int): Unit = {
        titleLb.setNumber(t)
        selLb.setSelected(s, emptyAsAll)
    }

    private[this] def onTableSelectionOrDataChange(): Unit = {
        val sm = tbl.getSelectionModel

        val cnt = mdl.getRowCount

        updateLabels(cnt, tbl.getSelectedRowCount)

        var names = collection.mutable.ArrayBuffer.empty[String]

        for (i <- 0 until cnt)
            if (sm.isSelectedIndex(i))
                names += mdl.rowAt(i).taskName

        if (names.isEmpty && emptyAsAll)
            for (i <- 0 until cnt)
                names += mdl.rowAt(i).taskName

        // Update details only if selection changed.
        if (VisorCollectionUtils.different(lastSelectedTaskNames, names)) {
            lastSelectedTaskNames = names

            detail.filterByTaskNames(names)
        }
    }

    /**
     * Asynchronously updates currently shown tasks.
     */
    def updatePanelAsync() {
        mdl.updateModelAsync()
    }

    /**
     * Called when this panel become shown.
     */
    override def switch(): Unit = {
        clearSelection()

        filterTf.clear()

        // Reset to default.
        lastSelectedTaskNames = Seq[String](null)
        detail.lastSelectedSesIds = Seq(null)

        mdl.filterByNodeId(null)
    }

    /**
     * Called when another Visor panel become master.
     */
    @impl def onMasterChanged(parents: Seq[UUID]): Unit = {
        clearSelection()

        mdl.filterByNodeId(parents)
    }

    /**
     * Clears selection and detaches this panel from the table model.
     */
    def cleanup() {
        clearSelection()

        mdl.setCompoundUpdateListener(null)
    }

    /**
     * Sets focus to default component in this panel.
     */
    override def focusDefaultActiveComponent() {
        filterTf.requestFocusInWindow()
    }
}
