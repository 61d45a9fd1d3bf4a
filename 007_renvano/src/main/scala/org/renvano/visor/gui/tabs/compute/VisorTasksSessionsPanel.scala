package org.renvano.visor.gui.tabs.compute

import java.util.UUID
import javax.swing.event.DocumentEvent

import org.renvano.grid._
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui._
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.common.table._
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.model.data.VisorTaskSessionState
import org.renvano.visor.gui.model.data.VisorTaskSessionState._
import org.renvano.visor.gui.pref.VisorPreferences

import java.awt.event._
import javax.swing.{JPanel, ListSelectionModel}

import com.jidesoft.swing.JideScrollPane
import org.renvano.visor.gui.plaf.VisorTheme.{TASKS_SESSIONS_COLOR_SCHEME, TASKS_SESSIONS_SHORT_NAMES}
import org.renvano.visor.gui.tabs.compute.VisorTasksSessionsCancelDialog._
import org.renvano.visor.gui.tabs.compute.VisorTasksSessionsStatesColorsDialog._

import scala.collection.mutable.ArrayBuffer

/**
 * Tasks sessions panel.
 */
class VisorTasksPanel(
    toggleTaskMonitoringAct: VisorAction
) extends VisorPanel with VisorMasterPanel[UUID, GridUuid] {
    assert(toggleTaskMonitoringAct != null)

    /** Showing tasks number label. */
    private[this] val showingTasksLb = VisorNumberLabel("Tasks:",
        <html><b>Total Number</b> Of Tasks Showing => %s</html>
    )

    /** Selected task number label. */
    private[this] val selTasksLb = VisorSelectedNumberLabel(
        <html><b>Number Of Selected</b> Tasks => %s</html>
    )

    /** Tasks table model. */
    private[this] val tasksMdl = new VisorTasksTableModel()

    /** Tasks table. */
    private[this] val tasksTbl = VisorTable(tasksMdl)

   {
        tasksTbl.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION)
   }

    /** Tasks name filter. */
    private[compute] val filterTf = VisorTableFilterTextField(tasksMdl, "Name Filter:",
        <html>Dynamically <b>Filter</b> Tasks and Sessions Tables By Task Name</html>)

    filterTf.getDocument.addDocumentListener(new VisorDocumentListener {
        @impl protected def check(e: DocumentEvent) {
            sessionsMdl.filterByTaskName(e.getDocument.getText(0, e.getDocument.getLength))
        }
    })

    /** Show System Tasks checkbox */
    private[this] val showSysTasksCh = VisorCheckBox("Show System Tasks",
        <html>Show Internal Grid Tasks In Tasks List</html>,
        VisorPreferences.isShowSystemTasks,
        (_: ActionEvent) => showSystemTasksChChanged()
    )

    /** Show system tasks checkbox action. */
    private[this] def showSystemTasksChChanged() {
        VisorPreferences.setShowSystemTasks(showSysTasksCh.isSelected)

        tasksMdl.showSysTasks = showSysTasksCh.isSelected
        tasksMdl.updateModelAsync()
    }

    /** Last selected task names. */
    private[this] var lastSelectedTaskNames: Seq[String] = Seq(null)

    /** Last selected tasks sessions IDs. */
    private[this] var lastSelectedSesIds: Seq[GridUuid] = Seq(null)

    /** Tasks overlay message. */
    private[this] val tasksOvrMsg = VisorOverlayBusyMessage(
        new JideScrollPane(tasksTbl),
        "No Tasks",
        "Were any tasks executed?",
        Map("here" → toggleTaskMonitoringAct))

    tasksTbl.addSelectionAndCompoundUpdateListener(onTasksSelectionOrDataChange)
    tasksMdl.setOverlay(tasksOvrMsg)

    /** Tasks sessions model. */
    private[compute] val sessionsMdl = new VisorTasksSessionsTableModel()

    /** Tasks sessions table. */
    private[this] val sessionsTbl = new VisorTable(sessionsMdl)

    sessionsTbl.sortColumn(3)

    /** Cancel sessions action. */
    private[this] val cancelSessionsAct = VisorAction("Cancel", icon = "bullet_square_glass_red", enabled = true) {
        (e: ActionEvent) ⇒ {
            val sessions = sessionsMdl.candidatesToCancel.sortBy(_.id.toString)

            if (confirmCancellation(win, sessions))
                sessionsMdl.cancelSessions(sessions)
        }
    }

    sessionsTbl.addPopup(Seq(cancelSessionsAct, null) ++ sessionsTbl.popupActions)
    sessionsTbl.addSelectionAndCompoundUpdateListener(onSessionsSelectionOrDataChange)

    /** Showing sessions number label. */
    private[this] val showingSessionsLb = VisorNumberLabel("Sessions Showing:",
        <html>
            <b>Total Number</b> Of Sessions Showing => %s<br/>
            Up to {VisorFormat.number(sessionsMdl.SHOW_LIMIT)} last sessions are displayed.<br/>
            This limit is distributed <b>evenly between selected tasks</b>
        </html>
    )

    /** Actual sessions number label. */
    private[this] val actualSessionsLb = VisorNumberLabel("Actual:",
        <html><b>Total Number</b> Of Actual Sessions For Selected Tasks => %s</html>)

    /** Selected sessions number label. */
    private[this] val selSessionsLb = VisorSelectedNumberLabel(
        <html><b>Number Of Selected</b> Sessions => %s</html>
    )

    /** Sessions overlay message. */
    private[this] val sessionsOvrMsg = VisorOverlayBusyMessage(
        new JideScrollPane(sessionsTbl),
        "No Sessions",
        "Were any tasks executed?",
        Map("here" → toggleTaskMonitoringAct))

    sessionsMdl.setOverlay(sessionsOvrMsg)

    private[this] val sessionsStates = Seq(
        new VisorTaskSessionStateCheckbox(STARTED, "Started", 2, updateFilter()),
        new VisorTaskSessionStateCheckbox(FINISHED, "Finished", 2, updateFilter()),
        new VisorTaskSessionStateCheckbox(TIMEDOUT, "Timed Out", 2, updateFilter()),
        new VisorTaskSessionStateCheckbox(FAILED, "Failed", 1, updateFilter()),
        new VisorTaskSessionStateCheckbox(UNDEFINED, "Undefined", 1, updateFilter())
    )

    /** Update filter for sessions. */
    private[this] def updateFilter() {
        sessionsMdl.filterBySessionState(sessionsStates.map(_.selectedState).flatten)
    }

    /**
     * Enable/disable sessions actions.
     */
    private[this] def enableSessionsActions() {
        cancelSessionsAct.setEnabledAndTip(
            sessionsMdl.candidatesToCancel.nonEmpty,
            <span><b>Cancel</b> Selected Tasks Sessions</span>,
            <span>No Tasks Sessions To <b>Cancel</b></span>)
    }

    /**
     * Updates tasks sessions labels.
     *
     * @param sho Showing sessions count.
     * @param act Actual sessions count.
     * @param sel Selected sessions count.
     */
    private[this] def updateSessionsLabels(sho: Int, act: Int, sel: Int) {
        showingSessionsLb.setNumber(sho)
        actualSessionsLb.setNumber(act)
        selSessionsLb.setSelected(sel)
    }

    @impl def updated() {
        VisorGuiUtils.eventQueue(onTasksSelectionOrDataChange())
    }

    /**
     * Clear panel selection.
     */
    def clearSelection() {
        tasksTbl.clearSelection()
        sessionsTbl.clearSelection()

        lastSelectedTaskNames = Seq(null)
        lastSelectedSesIds = Seq(null)
    }

    /**
     * Updates tasks labels.
     *
     * @param t Number of tasks running on grid.
     * @param s Number of tasks selected.
     */
    private[this] def updateTasksLabels(t: Int, s: Int) {
        showingTasksLb.setNumber(t)
        selTasksLb.setSelected(s)
    }

    /**
     * Tasks table selection and data changes listener.
     */
    private[this] def onTasksSelectionOrDataChange() {
        val sm = tasksTbl.getSelectionModel
        val cnt = tasksMdl.getRowCount

        updateTasksLabels(cnt, tasksTbl.getSelectedRowCount)

        var names = ArrayBuffer.empty[String]

        // cache selected only.
        for (i <- 0 until cnt) {
            if (sm.isSelectedIndex(i))
                names += tasksMdl.rowAt(i).taskName
        }

        if (names.isEmpty) {
            for (i <- 0 until cnt) {
                names += tasksMdl.rowAt(i).taskName
            }
        }

        if (VisorCollectionUtils.different(lastSelectedTaskNames, names)) {
            lastSelectedTaskNames = names

            sessionsMdl.filterByTaskNames(names, tasksMdl.nids)
        }
    }

    /**
     * Tasks sessions table selection and data changes listener.
     */
    private[this] def onSessionsSelectionOrDataChange() {
        updateSessionsLabels(
            sessionsMdl.getRowCount,
            sessionsMdl.currActualSize,
            sessionsTbl.getSelectedRowCount
        )

        val selMdl = sessionsTbl.getSelectionModel

        var sesIds = ArrayBuffer.empty[GridUuid]

        // cache selected only.
        for (i <- 0 until sessionsMdl.getRowCount; if selMdl.isSelectedIndex(i))
            sesIds += sessionsMdl.getValueAt(sessionsTbl.getActualRowAt(i), 0).asInstanceOf[GridUuid]

        if (sesIds.isEmpty) {
            for (i <- 0 until sessionsMdl.getRowCount)
                sesIds += sessionsMdl.getValueAt(sessionsTbl.getActualRowAt(i), 0).asInstanceOf[GridUuid]
        }

        sesIds = sesIds.sorted

        enableSessionsActions()

        if (VisorCollectionUtils.different(lastSelectedSesIds, sesIds)) {
            lastSelectedSesIds = sesIds

            fireFiltered(lastSelectedSesIds)
        }
    }

    /**
     * @inheritdoc
     */
    def updatePanelAsync() {
        tasksMdl.updateModelAsync()
        sessionsMdl.updateModelAsync()
    }

    /** @inheritdoc */
    override def switch() {
        clearSelection()
        filterTf.clear()

        tasksMdl.filterByNodeId(Seq.empty)
    }

    /**
     * @inheritdoc
     */
    @impl def onMasterChanged(parents: Seq[UUID]) {
        clearSelection()

        tasksMdl.filterByNodeId(parents)
    }

    /**
     * @inheritdoc
     */
    def cleanup() {
        clearSelection()
    }

    /**
     * @inheritdoc
     */
    override def focusDefaultActiveComponent() {
        filterTf.requestFocusInWindow()
    }

    // Panel layout: tasks toolbar, tasks table, sessions toolbar, sessions table.
    VisorMigLayoutHelper(this, "ins 0, wrap", "[fill,grow]", "[][fill,grow][][fill,grow]")
        .add(VisorMigLayoutHelper(new JPanel(), "ins 0", "[]15[]15[][]15[]push[]5[]15[]5[]")
            .add(showingTasksLb)
            .add(selTasksLb)
            .add(filterTf.nameLabel)
            .add(filterTf)
            .add(showSysTasksCh)
            .add(VisorButton(tasksTbl.selectAllAction))
            .add(VisorButton(tasksTbl.selectNoneAction))
            .add(VisorButton(tasksTbl.copyRowsAction))
            .add(VisorButton(tasksTbl.exportAction))
            .container)
        .add(tasksOvrMsg.layered)
        .add(VisorMigLayoutHelper(new JPanel(), "ins 0", "[]15[]15[]15[]15[]5[]5[]5[]5[]push[]15[]5[]15[]5[]")
            .add(showingSessionsLb)
            .add(actualSessionsLb)
            .add(selSessionsLb)
            .add(new VisorLink(<html><u>Sessions colors</u></html>,
                <html>Click To See <b>Tasks Sessions States Color Codes</b></html>,
                (_: MouseEvent) => openFor(win)))
            .addAll(sessionsStates)
            .add(VisorButton(cancelSessionsAct))
            .add(VisorButton(sessionsTbl.selectAllAction))
            .add(VisorButton(sessionsTbl.selectNoneAction))
            .add(VisorButton(sessionsTbl.copyRowsAction))
            .add(VisorButton(sessionsTbl.exportAction))
            .container)
        .add(sessionsOvrMsg.layered)

    updateTasksLabels(0, 0)
    updateSessionsLabels(0, 0, 0)
}

/**
 * Task session state correspondent checkbox.
 *
 * @param state Task session cloud state.
 * @param tip Task session state tip.
 * @param dx Swatch size.
 * @param onClick Function call when checkbox state changed by user.
 */
private class VisorTaskSessionStateCheckbox(
    state: VisorTaskSessionState.VisorTaskSessionState,
    tip: String,
    dx: Int,
    onClick: ⇒ Unit
) extends VisorColorSwatchCheckBox(
    TASKS_SESSIONS_SHORT_NAMES(state),
    <html>Click To Hide <b>{tip}</b> Tasks Sessions</html>,
    <html>Click To Show <b>{tip}</b> Tasks Sessions</html>,
    TASKS_SESSIONS_COLOR_SCHEME(state),
    dx,
    selected = true,
    onClick
) {
    /**
     * @return Task session state if checkbox is selected, otherwise `None`.
     */
    def selectedState: Option[VisorTaskSessionState.VisorTaskSessionState] = if (this.isSelected) Some(state) else None
}
