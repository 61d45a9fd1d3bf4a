/*
 * Builds the rows of a Swing table of task sessions from the tasks held by VisorGuiModel.cindy.
 * Rows are filtered by the nodes and tasks chosen in other panels, by a task-name text filter and
 * by a set of session states, and are capped at the last SHOW_LIMIT sessions. Every input change
 * (a model event, a node or task selection, a filter call or a cancel) ends in onGuiModelUpdate.
 * That method rebuilds an immutable row list and swaps it into the volatile rows field inside an
 * eventQueue block, keeping the user's selection by session ID. Cancel requests are kept in
 * canceledSessions so rows show a cancel status and are not offered for cancel twice.
 */
package org.renvano.visor.gui.tabs.compute

import java.util.UUID

import com.jidesoft.grid.SortableTableModel
import org.renvano.grid.lang.utils.GridUuid
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.renderers._
import org.renvano.visor.gui.common.table.{VisorTableModel, VisorSortableTableModel, VisorDynamicTableModel}
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.model.VisorTaskSession
import org.renvano.visor.gui.model.VisorTaskSessionState._
import org.renvano.visor.gui.model.VisorUpdateSource._
import org.renvano.visor.gui.nodes.{VisorNodesSelectionEvent, VisorNodesSelectionListener}
import org.renvano.visor.gui.pref.VisorPreferences
import org.renvano.visor.gui.tabs.compute.VisorTaskSessionCancelStatus._
import org.renvano.visor.gui.VisorGuiUtils._
import org.jetbrains.annotations.Nullable

import javax.swing.table.{AbstractTableModel, TableCellRenderer}
import scala.collection.mutable.{ArrayBuffer => `m∑A`}

/**
 * Sessions table model.
 */
class VisorTasksSessionsTableModel extends AbstractTableModel
    with VisorTableModel
    with VisorDynamicTableModel
    with VisorSortableTableModel
    with VisorNodesSelectionListener
    with VisorTasksSelectionListener {
    /** Show only latest sessions to prevent table overcrowding. */
    private[compute] val SHOW_LIMIT = 1000

    /** Actual number of sessions in sync with GUI model. */
    private[compute] var currentActualSize = 0

    /** Grid nodes IDs, pulled from nodes panel. */
    @volatile private[this] var nids = Seq.empty[UUID]

    /** Task name and session state filters. */
    private[this] var filterString: String = null
    /**
     * Defaults to every state, so no session is hidden by state until filterBySessionState narrows
     * it.
     */
    private[this] var filterStates = Seq(STARTED, FINISHED, TIMEDOUT, FAILED, UNDEFINED)

    /** Task names, pulled from top panel. */
    @volatile private[this] var taskNames = Seq.empty[String]

    /** Grid tasks current data. */
    @volatile private[this] var rows = Seq.empty[VisorTaskSessionRow]

    /** Sessions for which cancel was issued. */
    private[this] var canceledSessions = Set.empty[GridUuid]

    // Registers for model updates so each EVENTS notification rebuilds the rows; removeListeners
    // undoes this registration.
    VisorGuiModel.cindy.register(this, EVENTS, _ ⇒ onGuiModelUpdate())

    // Runs once at construction, but it builds nothing unless sortableTable and dynamicListener
    // are already set, as the check inside requires.
    onGuiModelUpdate() // Initial data load.

    /**
     * Callback on GUI model update.
     */
    def onGuiModelUpdate() {
        // Both are read once into locals so the null check and the later use inside the queued
        // block see the same objects.
        val tbl = sortableTable
        val lsnr = dynamicListener

        if (tbl != null && lsnr != null) {
            // Pre-filter tasks.
            val filteredTasks = VisorGuiModel.cindy.tasks().filter(task ⇒
                (taskNames.isEmpty || taskNames.contains(task.taskName)) &&
                (
                    filterString == null ||
                        taskSimpleName(task.taskName, task.taskClassName).toLowerCase.indexOf(filterString) != -1
                )
            )

            // Mutable because it is appended per task and may be reassigned when trimmed to the
            // show limit.
            var buf = new `m∑A`[VisorTaskSession]()

            // Counts every session that passes the filters, before any per-task or total limit, so
            // currentActualSize can exceed the number of rows shown.
            var newActSize = 0

            // Collect latest sessions.
            if (filteredTasks.size > 0) {
                // Distribute show limit by number of tasks after pre-filtering.
                val limitPerTask = math.max(1, SHOW_LIMIT / filteredTasks.size)

                // First filter sessions by state and node(s).
                // Number of sessions for task still will be average of total selected.
                filteredTasks.foreach(task ⇒ {
                    // A session passes when its state is in filterStates and, if any nodes are
                    // selected, at least one of its nodeIds is among them; an empty nids means all
                    // nodes.
                    val sessions = task.sessions.filter(ses ⇒
                        filterStates.contains(ses.state) &&
                            (nids.isEmpty || ses.nodeIds.exists(id ⇒ nids.contains(id)))
                    )

                    val size = sessions.size

                    newActSize = newActSize + size

                    // Keeps only the tail of each task's sessions: with SHOW_LIMIT 1000 and 3
                    // tasks limitPerTask is 333, so a task with 500 matching sessions contributes
                    // slice(167, 500).
                    buf ++= (if (size > limitPerTask)
                        sessions.slice(size - limitPerTask, size)
                    else
                        sessions)
                })

                // After merge limit total sessions but still take last.
                val bufSize = buf.size

                // The per-task floor of 1 can overshoot: with 1500 tasks limitPerTask is max(1, 0)
                // = 1, giving up to 1500 sessions, and this trim keeps the last 1000 of the merged
                // buffer.
                if (bufSize > SHOW_LIMIT)
                    buf = buf.slice(bufSize - SHOW_LIMIT, bufSize)
            }

            // Remove all canceled sessions that not in model anymore.
            synchronized {
                canceledSessions = canceledSessions.intersect(buf.map(_.id).toSet)
            }

            // canceledSessions was just reduced to IDs present in buf, so sessions cut by the show
            // limit also lose their cancel mark.
            val newRows = buf.map(ses ⇒ {
                // Running jobs count, never negative.
                val running = if (ses.state == STARTED) ses.started - ses.finished else 0
                
                // A session the user asked to cancel shows REQUESTED while it is STARTED or
                // UNDEFINED and has an originating node, otherwise PROCESSED; sessions never
                // cancelled show NONE.
                val cancelStatus = 
                    if (canceledSessions.contains(ses.id))
                        ses.state match {
                            case STARTED ⇒
                                if (ses.originalNodeId != null)
                                    REQUESTED
                                else
                                    PROCESSED
                            case UNDEFINED ⇒
                                if (ses.originalNodeId != null)
                                    REQUESTED
                                else
                                    PROCESSED
                    
                            case _ ⇒ PROCESSED
                        }
                else
                    NONE

                // The running count is clamped to 0 here, so a STARTED session with started 5 and
                // finished 7 shows 0.
                new VisorTaskSessionRow(
                    ses.id,
                    taskSimpleName(ses.taskName, ses.taskClassName),
                    ses.originalNodeId,
                    ses.startTs,
                    ses.endTs,
                    ses.state,
                    ses.duration,
                    if (running < 0) 0 else running,
                    ses.finished,
                    ses.cancels,
                    ses.failovers,
                    ses.failures,
                    ses.rejections,
                    cancelStatus
                )
            })

            // Skips the UI update when the table was empty and stays empty, avoiding a needless
            // data-changed event.
            if (rows.nonEmpty || newRows.nonEmpty) {
                eventQueue {
                    val selMdl = tbl.getSelectionModel

                    // Collects the IDs of selected rows from the old list before it is replaced,
                    // so the selection can follow sessions whose positions change.
                    val curSel = (0 until rows.size).collect {
                        case i if selMdl.isSelectedIndex(i) ⇒ rows(tbl.getActualRowAt(i)).id
                    }

                    // updating and updated bracket the swap; the finally ensures updated is called
                    // even if firing or reselection throws.
                    lsnr.updating()

                    try {
                        // Set together with rows inside the queued block so both change at the
                        // same point.
                        currentActualSize = newActSize

                        rows = newRows

                        // Notifies the table of the new row list; this can reset the selection,
                        // which is why the IDs were saved first.
                        fireTableDataChanged()

                        if (curSel.nonEmpty) {
                            // Marks the following changes as one adjusting sequence, ended in the
                            // finally, so selection listeners can ignore the intermediate states.
                            selMdl.setValueIsAdjusting(true)

                            try {
                                selMdl.clearSelection()

                                val m = tbl.getModel.asInstanceOf[SortableTableModel]

                                (0 until rows.size).foreach(
                                    i ⇒ if (curSel.contains(rows(i).id)) {
                                        // The loop runs in model order; the sortable model maps
                                        // each index to its on-screen position before selecting,
                                        // since sorting may reorder rows.
                                        val vi = m.getVisualRowAt(i)
                                        selMdl.addSelectionInterval(vi, vi)
                                    }
                                )
                            }
                            finally {
                                selMdl.setValueIsAdjusting(false)
                            }
                        }
                    }
                    finally {
                        lsnr.updated(changed = true)
                    }
                }
            }
        }
    }

    /** Table model. */
    @impl def getColumnCount() = 13
    /**
     * Reads the volatile rows, so it reflects the latest list swapped in by onGuiModelUpdate.
     */
    @impl def getRowCount() = rows.size

    /** Tooltips. */
    @impl def getToolTipText(col: Int) = {
        // Column indices here must match getColumnName, cellRenderer and getValueAt; any index
        // outside 0 to 12 throws a MatchError.
        col match {
            case 0 ⇒ "<html><b>Session ID</b>" + SORT_TOOLTIP
            case 1 ⇒ "<html><b>Task Name</b>" + SORT_TOOLTIP
            case 2 ⇒ "<html><b>Originating Node ID8</b>" + SORT_TOOLTIP
            case 3 ⇒ "<html><b>Start Timestamp</b>" + SORT_TOOLTIP
            case 4 ⇒ "<html><b>End Timestamp</b>" + SORT_TOOLTIP
            case 5 ⇒ "<html><b>Duration</b>" + SORT_TOOLTIP
            case 6 ⇒ "<html><b>Running Jobs</b> Per Session" + SORT_TOOLTIP
            case 7 ⇒ "<html><b>Finished Jobs</b> Per Session" + SORT_TOOLTIP
            case 8 ⇒ "<html><b>Jon Cancellations</b> Per Session" + SORT_TOOLTIP
            case 9 ⇒ "<html><b>Job Failovers</b> Per Session" + SORT_TOOLTIP
            case 10 ⇒ "<html><b>Job Failures</b> Per Session" + SORT_TOOLTIP
            case 11 ⇒ "<html><b>Job Rejections</b> Per Session" + SORT_TOOLTIP
            case 12 ⇒ "<html>User Request For <b>Task Session Cancellation</b>" + SORT_TOOLTIP
        }
    }

    /**
     * 
     * @param col Column index.
     * @return Preferred column width.
     */
    override def columnWidth(col: Int) =
        col match {
            case 0 ⇒ 100 // ID.
            // The task column gets the frame width left after 125 plus the widths of columns 2 to
            // 12 (880) and a margin of 25, returned negated; a 1400 px frame gives -(1400 - 1005 -
            // 25) = -370.
            case 1 ⇒
                // Make task field maximum wide as possible (if other are constants).
                - (VisorPreferences.getMainFrameSize.width -
                    (2 to 12).foldLeft(125)(_ + columnWidth(_)) - 25)
            case 2 ⇒ 90  // Node ID8.
            case 3 ⇒ 140 // Start time.
            case 4 ⇒ 140 // Finish time.
            case 5 ⇒ 65
            case 12 ⇒ 85  // User Cancel flag.

            case _ ⇒ 60
        }

    override def getColumnName(col: Int) =
        col match {
            case 0 ⇒ "Session ID"
            case 1 ⇒ "Task Name"
            case 2 ⇒ "Sender ID8"
            case 3 ⇒ "Start Time"
            case 4 ⇒ "End Time"
            case 5 ⇒ "Duration"
            case 6 ⇒ "Running"
            case 7 ⇒ "Finished"
            case 8 ⇒ "Cancels"
            case 9 ⇒ "Failovers"
            case 10 ⇒ "Failures"
            case 11 ⇒ "Rejects"
            case 12 ⇒ "User Cancel"
        }

    /**
     * A new renderer is created per call; columns 6 to 11 fall to the plain text renderer.
     */
    @impl def cellRenderer(col: Int): TableCellRenderer =
        col match {
            case 0 ⇒ new VisorGridUuid8CellRenderer()
            case 1 ⇒ new VisorTaskSessionNameCellRenderer()
            case 2 ⇒ new VisorNodeId8CellRenderer()
            case 3 ⇒ new VisorTimeStampCellRenderer("<b>Start Timestamp</b> &#10159; ")
            case 4 ⇒ new VisorTimeStampCellRenderer("<b>End Timestamp</b> &#10159; ")
            case 5 ⇒ new VisorTimeRangeCellRenderer("<b>Duration</b> &#10159; ")
            case 12 ⇒ new VisorTaskSessionCancelStatusCellRenderer()
            case _ ⇒ new VisorTextCellRenderer()
        }

    @impl def isColumnDraggable(col: Int) = true
    @impl def isColumnSortable(col: Int) = true

    /** Table model. */
    @impl def getValueAt(row: Int, col: Int): AnyRef = {
        val ses = rows(row)

        col match {
            case 0 ⇒ ses.id
            // Column 1 pairs the name with the state, and this pair is the value the column's
            // VisorTaskSessionNameCellRenderer receives.
            case 1 ⇒ ses.name -> ses.state
            case 2 ⇒ ses.originalNodeId
            case 3 ⇒ ses.startTs
            case 4 ⇒ ses.endTs
            case 5 ⇒ ses.duration
            case 6 ⇒ ses.running
            case 7 ⇒ ses.finished
            case 8 ⇒ ses.cancels
            case 9 ⇒ ses.failovers
            case 10 ⇒ ses.failures
            case 11 ⇒ ses.rejections
            case 12 ⇒ ses.cancelStatus
        }
    }

    /** Callback for manual removing listeners on close. */
    @impl def removeListeners() {
        // Must be called on close to stop model callbacks to this instance.
        VisorGuiModel.cindy.unregister(this)
    }

    /**
     * Listener for nodes panel events.
     *
     * @param e Nodes panel selection event.
     */
    @impl def onChange(e: VisorNodesSelectionEvent) {
        // An empty nodeIds makes the node filter pass every session.
        nids = e.nodeIds

        onGuiModelUpdate()
    }

    /**
     * Listener for selection event.
     *
     * @param e Task selection event.
     */
    @impl def onTasksSelectionChange(e: VisorTasksSelectionEvent) {
        // An empty taskNames shows sessions of all tasks.
        taskNames = e.taskNames

        onGuiModelUpdate()
    }

    /**
     * Callback on filter by task name input change.
     *
     * @param filter New filter value.
     */
    def filterByTaskName(@Nullable filter: String) {
        filterString =
            if (filter != null) {
                val t = filter.trim

                // Null or whitespace-only input disables name filtering; otherwise the lowercased
                // text is matched as a substring of the lowercased task simple name.
                if (t.isEmpty) null else t.toLowerCase
            }
            else
                null

        onGuiModelUpdate()
    }

    /**
     * Text used to filter given row.
     *
     * @param row Row in model.
     * @return Session ID as string.
     */
    @impl protected def textToFilter(row: Int): String =
        // Row-level text filtering matches on the full session ID string.
        rows(row).id.toString

    /**
     * Callback on filter by sessions states change.
     *
     * @param states Sessions states to show.
     */
    def filterBySessionState(states: Seq[VisorTaskSessionState]) {
        // An empty sequence hides every session, since no state can be contained in it.
        filterStates = states

        onGuiModelUpdate()
    }

    /**
     * @param emptyAsAll Whether empty selection means all sessions.
     * @return Sessions that can be cancelled.
     */
    def candidatesToCancel(emptyAsAll: Boolean) = {
        val selMdl = sortableTable.getSelectionModel

        // Selection and loop indices are view positions; getActualRowAt maps them to indices in
        // rows.
        def extract(row: Int): VisorTaskSessionRow = rows(sortableTable.getActualRowAt(row))

        val candidates =
            // With nothing selected and emptyAsAll false, the second branch yields no rows.
            if (selMdl.isSelectionEmpty && emptyAsAll) {
                // Process all tasks.
                for (i <- 0 until rows.size) yield extract(i)
            }
            else {
                // Process only selected tasks.
                for (i <- 0 until rows.size; if (selMdl.isSelectedIndex(i))) yield extract(i)
            }

        // Returns only sessions that have an originating node, are STARTED or UNDEFINED, and are
        // not already requested; these are the rows that show REQUESTED once cancelSessions marks
        // them.
        candidates.filter(ses => {
            ses.originalNodeId != null && (ses.state == STARTED || ses.state == UNDEFINED) &&
                !canceledSessions.contains(ses.id)
        })
    }

    /**
     * Cancel task.
     *
     * @param sessions Sessions to cancel.
     */
    def cancelSessions(sessions: Seq[VisorTaskSessionRow]) {
        assert(sessions != null)

        val ids = sessions.map(_.id)

        if (ids.nonEmpty) {
            // IDs are recorded before the model call so the rebuild right after shows REQUESTED
            // and candidatesToCancel stops offering them.
            synchronized {
                canceledSessions = canceledSessions ++ ids
            }

            // Update state.
            VisorGuiModel.cindy.cancelTasksSessions(ids)

            // Rebuilds immediately rather than waiting for the next model event.
            onGuiModelUpdate()
        }
    }
}
