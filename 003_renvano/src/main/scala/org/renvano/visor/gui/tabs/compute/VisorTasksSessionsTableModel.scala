/*
 * Keeps the rows of the compute tab's task sessions table in step with the nodes and tasks
 * selected elsewhere in the GUI, and with a name filter and a state filter. Each selection or
 * filter change calls updateModelAsync. It reads the tasks from VisorGuiModel.cindy in a spawned
 * background task, picks at most SHOW_LIMIT sessions spread fairly across the matching tasks, and
 * builds VisorTaskSessionRow values. It then swaps them into rows on the event queue. The
 * canceledSessions set links cancelSessions to later refreshes, so each row's cancel status can go
 * from NONE to REQUESTED to PROCESSED.
 */
package org.renvano.visor.gui.tabs.compute

import java.util.{Comparator, UUID}
import javax.swing.table.{AbstractTableModel, TableCellRenderer}

import org.renvano.grid.lang.utils.GridUuid
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common.renderers._
import org.renvano.visor.gui.common.table.VisorTableModel
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.model.data.{VisorTaskSession, VisorTaskSessionState}
import VisorTaskSessionState._
import org.renvano.visor.gui.nodes.{VisorNodesSelectionEvent, VisorNodesSelectionListener}
import org.jetbrains.annotations.Nullable

import scala.annotation.tailrec
import scala.collection.mutable.ArrayBuffer

/**
 * Task sessions table model.
 */
class VisorTasksSessionsTableModel extends AbstractTableModel with VisorTableModel
    with VisorNodesSelectionListener with VisorTasksSelectionListener {
    // Internal.
    private[compute] val SHOW_LIMIT = 1000
    /**
     * Count of every session that matched the filters before the SHOW_LIMIT cap was applied, so it
     * can be larger than the number of rows. It is written only on the event queue, together with
     * rows.
     */
    private[compute] var currentActualSize = 0
    /**
     * Null means no name filter; otherwise it holds lower-cased text that is matched as a
     * substring of each task's lower-cased simple name.
     */
    private[this] var filterString: String = null
    /**
     * Starts with all five states, so no session is hidden by state until filterBySessionState
     * replaces the list.
     */
    private[this] var filterStates: Seq[VisorTaskSessionState.Value] = Seq(
        STARTED, FINISHED, TIMEDOUT, FAILED, UNDEFINED
    )

    /**
     * Replaced as a whole, never changed in place. The volatile fields are written by the
     * selection handlers or the event queue and read from the background task that
     * updateModelAsync spawns.
     */
    @volatile private[this] var rows: Seq[VisorTaskSessionRow] = Seq.empty
    /**
     * An empty list means any node: the node filter in updateModelAsync lets every session through
     * when nids is empty.
     */
    @volatile private[this] var nids: Seq[UUID] = Seq.empty
    /**
     * Unlike nids, an empty list hides everything, because a task is kept only if its name is in
     * this list.
     */
    @volatile private[this] var taskNames: Seq[String] = Seq.empty

    // IDs of sessions the user asked to cancel.
    private[this] var canceledSessions: Set[GridUuid] = Set.empty

    /**
     * Gets value for given coordinates.
     *
     * @param row Row index.
     * @param col Column index.
     * @return Value in attributes list.
     */
    @impl def getValueAt(row: Int, col: Int): AnyRef = {
        // Column indices must stay the same across getValueAt, getColumnName, getToolTipText,
        // cellRenderer, columnWidth and the count of 13; an index outside 0 to 12 throws a
        // MatchError.
        val ses = rows(row)

        col match {
            case 0 => ses.id
            // Name and state go out as one pair, so the column 1 renderer can show both in a
            // single cell.
            case 1 => ses.name -> ses.state
            case 2 => ses.originalNodeId
            case 3 => ses.startTs
            case 4 => ses.endTs
            case 5 => ses.duration
            case 6 => ses.running
            case 7 => ses.finished
            case 8 => ses.cancels
            case 9 => ses.failovers
            case 10 => ses.failures
            case 11 => ses.rejections
            case 12 => ses.cancelStatus
        }
    }

    /**
     * Gets the size of the model.
     *
     * @return Actual size of the model.
     */
    @impl def getRowCount() = rows.length

    /**
     *
     * @param row Row index.
     * @return Filter text for given row.
     */
    @impl protected def textToFilter(row: Int) = rows(row).id.toString

    /**
     * Gets columns count.
     *
     * @return Columns count.
     */
    @impl def getColumnCount() = 13

    /**
     * Gets column tooltip.
     *
     * @param col Column index in the model.
     * @return Column tooltip.
     */
    @impl def getToolTipText(col: Int): String =
        col match {
            case 0 => "<html><b>Session ID</b>" + SORT_TOOLTIP
            case 1 => "<html><b>Task Name</b>" + SORT_TOOLTIP
            case 2 => "<html><b>Originating Node ID8</b>" + SORT_TOOLTIP
            case 3 => "<html><b>Start Timestamp</b>" + SORT_TOOLTIP
            case 4 => "<html><b>End Timestamp</b>" + SORT_TOOLTIP
            case 5 => "<html><b>Duration</b>" + SORT_TOOLTIP
            case 6 => "<html><b>Running Jobs</b> Per Session" + SORT_TOOLTIP
            case 7 => "<html><b>Finished Jobs</b> Per Session" + SORT_TOOLTIP
            case 8 => "<html><b>Jon Cancellations</b> Per Session" + SORT_TOOLTIP
            case 9 => "<html><b>Job Failovers</b> Per Session" + SORT_TOOLTIP
            case 10 => "<html><b>Job Failures</b> Per Session" + SORT_TOOLTIP
            case 11 => "<html><b>Job Rejections</b> Per Session" + SORT_TOOLTIP
            case 12 => "<html>User Request For <b>Task Session Cancellation</b>" + SORT_TOOLTIP
        }

    /**
     * Gets initial column width.
     *
     * @param col Column index in the model.
     * @return Preferred column width.
     */
    override def columnWidth(col: Int): Int =
        // Only the task name column stretches; it takes whatever width is left after the fixed
        // columns.
        col match {
            case 0 => 100
            case 1 => remainingColumnWidth(1)
            case 2 => 90
            case 3 => 140
            case 4 => 140
            case 5 => 65
            case 12 => 85
            case _ => 60
        }

    /**
     * Gets column name.
     *
     * @param col Column index.
     * @return Column name.
     */
    override def getColumnName(col: Int): String = {
        col match {
            case 0 => "Session ID"
            case 1 => "Task Name"
            case 2 => "Sender ID8"
            case 3 => "Start Time"
            case 4 => "End Time"
            case 5 => "Duration"
            case 6 => "Running"
            case 7 => "Finished"
            case 8 => "Cancels"
            case 9 => "Failovers"
            case 10 => "Failures"
            case 11 => "Rejects"
            case 12 => "User Cancel"
        }
    }

    /**
     * Gets cell renderer for column.
     *
     * @param col Column index in the model.
     * @return Cell renderer.
     */
    @impl def cellRenderer(col: Int): TableCellRenderer =
        col match {
            case 0 => new VisorGridUuid8CellRenderer
            case 1 => new VisorTaskSessionNameCellRenderer
            case 2 => new VisorNodeId8CellRenderer
            case 3 => new VisorTimeStampCellRenderer("<b>Start Timestamp</b> &#10159; ")
            case 4 => new VisorTimeStampCellRenderer("<b>End Timestamp</b> &#10159; ")
            case 5 => new VisorTimeRangeCellRenderer("<b>Duration</b> &#10159; ")
            case 12 => new VisorTaskSessionCancelStatusCellRenderer
            case _ => new VisorTextCellRenderer
        }

    /**
     * Gets custom comparator for given column.
     *
     * @param col Column index in the model.
     * @return Comparator.
     */
    override def columnComparator(col: Int): Option[Comparator[_]] =
        col match {
            // Node IDs sort with the ID8 comparator; all other columns use the table's default
            // ordering.
            case 2 => VisorNodeId8CellRenderer.NODE_ID8_COMPARATOR
            case _ => None
        }

    /**
     * Handler for nodes selection in Visor Nodes table.
     *
     * @param e Nodes selection event.
     */
    @impl def onNodesSelectionChange(e: VisorNodesSelectionEvent) {
        // Update model with new nodes ID's.
        nids = e.nodeIds

        // Any change of node selection rebuilds the rows in the background.
        updateModelAsync()
    }

    /**
     * Handler for tasks selection in Visor Tasks table.
     *
     * @param e Tasks selection event.
     */
    @impl def onTasksSelectionChange(e: VisorTasksSelectionEvent) {
        // Update model with new task names.
        taskNames = e.taskNames

        updateModelAsync()
    }

    /**
     * Filter by task or session.
     */
    def filterByTaskName(@Nullable filter: String) {
        // A blank or whitespace-only filter turns name filtering off. Other text is trimmed and
        // lower-cased.
        filterString =
            if (filter == null || filter.trim.isEmpty)
                null
            else
                filter.trim.toLowerCase

        // Update immediately.
        updateModelAsync()
    }

    /**
     * Filter by session state.
     *
     * @param states State to filter.
     */
    def filterBySessionState(states: Seq[VisorTaskSessionState.VisorTaskSessionState]) {
        // Passing an empty list hides every session, because each one must have a state contained
        // in filterStates.
        filterStates = states

        updateModelAsync()
    }

    /**
     * Return a unique ID for a given row.
     *
     * @param actualRow Actual row index.
     * @return Unique ID.
     */
    override def selectionKeyAt(actualRow: Int): GridUuid = rows(actualRow).id

    /**
     * Asynchronously updates current model with sessions of selected tasks and nodes.
     */
    def updateModelAsync() {
        // All filtering and row building runs off the event thread. Only the final swap of rows
        // goes through eventQueue. Nothing happens until sortableTable is set.
        spawn {
            if (sortableTable != null) {
                // With monitoring off there is no session data, so the else branch clears the
                // table instead.
                if (VisorGuiModel.cindy.taskMonitoringEnabled) {
                    // A task is kept only if it is among the selected tasks and, when a filter is
                    // set, its simple name contains the filter text.
                    val filteredTasks = VisorGuiModel.cindy.tasks filter { task =>
                        taskNames.contains(task.taskName) && (
                            filterString == null ||
                                taskSimpleName(task.taskName, task.taskClassName).toLowerCase.indexOf(filterString) != -1
                            )
                    }

                    var buf = ArrayBuffer.empty[VisorTaskSession]
                    var newActSize = 0

                    // This guard also keeps the divisions below from dividing by zero.
                    if (filteredTasks.size > 0) {
                        // Each task first gets an equal share of SHOW_LIMIT, at least one. The
                        // remainder goes into saved. For example, 3 tasks give limit 333 and saved
                        // 1.
                        var limit = math.max(1, SHOW_LIMIT / filteredTasks.size)
                        var saved = SHOW_LIMIT % filteredTasks.size

                        // Per-task session arrays are filtered by state and node, then sorted from
                        // smallest to largest. Small tasks are then handled first and hand their
                        // unused share on to the larger ones.
                        val sessions: List[Array[VisorTaskSession]] = (filteredTasks map { task =>
                            task.sessions filter { ses =>
                                filterStates.contains(ses.state) && (
                                    nids.isEmpty || ses.nodeIds.exists(uuid => nids.contains(uuid))
                                    )
                            }
                        } sortBy (_.size)).toList

                        // Counts every matching session toward newActSize but adds at most limit
                        // of them, taking the last limit elements of the array.
                        def updateBuffer(arr: Array[VisorTaskSession]) {
                            val size = arr.size

                            newActSize += size

                            // For example, with limit 500 and 900 sessions, elements 400 to 899
                            // are added.
                            if (size > limit) {
                                buf ++= arr.slice(size - limit, size)
                            }
                            else {
                                buf ++= arr
                            }
                        }

                        @tailrec
                        def addSessions(list: List[Array[VisorTaskSession]]) {
                            // The single-element case must come before head :: tail. That way
                            // tail.size is never zero in the division below, and the leftover
                            // saved is given only to the last, largest task.
                            list match {
                                case Nil => ()

                                // Trace with sizes 100, 400 and 900: after the first two steps
                                // limit is 498 and saved is 2, so the last task gets 500. That
                                // brings the total to 1000.
                                case head :: Nil =>
                                    limit += saved

                                    updateBuffer(head)

                                // Trace: 100 sessions under limit 333 leaves 233. This adds 116 to
                                // limit, making 449, and 1 to saved, making 2. Then 400 under 449
                                // leaves 49, and limit becomes 498.
                                case head :: tail =>
                                    updateBuffer(head)

                                    val diff = limit - head.size

                                    // Distribute free place to next tasks.
                                    if (diff > 0) {
                                        // Unused share from a smaller task is split evenly over
                                        // the remaining tasks, and the remainder of that split is
                                        // held back for the last one.
                                        limit += diff / tail.size
                                        saved += diff % tail.size
                                    }

                                    addSessions(tail)
                            }
                        }

                        addSessions(sessions)

                        // The total can still go past SHOW_LIMIT, for example with more than 1000
                        // tasks when each one gets at least one slot. In that case only the last
                        // SHOW_LIMIT entries are kept.
                        val bufSize = buf.size

                        // Size of buffer eq SHOW_LIMIT +/- size of taskSessions.
                        if (bufSize > SHOW_LIMIT) {
                            buf = buf.slice(bufSize - SHOW_LIMIT, bufSize)
                        }
                    }

                    // Keep cancelled sessions only while they are still shown.
                    synchronized {
                        canceledSessions = canceledSessions.intersect(buf.map(_.id).toSet)
                    }

                    // Running jobs are worked out as started minus finished, only for sessions
                    // still STARTED, and clamped at zero because the counts may be out of step.
                    val newRows = buf.map(ses => {
                        // ses.state == VisorTaskSessionState.STARTED should be because of
                        // getting finished, started in mean time on remote node but Cindy not refreshed task summary.
                        val running = if (ses.state == VisorTaskSessionState.STARTED) ses.started - ses.finished else 0

                        // ses.state should be because of getting UNDEFINED when node has left grid topology.
                        val cancelStatus =
                            // A session the user never cancelled shows NONE. A cancelled one shows
                            // REQUESTED while it is still STARTED or UNDEFINED and has an
                            // originating node, and PROCESSED after that.
                            if (!canceledSessions.contains(ses.id))
                                VisorTaskSessionCancelStatus.NONE
                            else if ((ses.state == STARTED || ses.state == UNDEFINED) && ses.originalNodeId != null)
                                VisorTaskSessionCancelStatus.REQUESTED
                            else
                                VisorTaskSessionCancelStatus.PROCESSED

                        VisorTaskSessionRow(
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

                    // The overlay text is set every time, but the overlay is shown only when the
                    // table ends up empty.
                    eventQueue {
                        overlay.foreach(_.setMessage("No Sessions", "Were any tasks executed?"))

                        // Since user selection is working with actual (physical) model, we check it.
                        if (rows.nonEmpty || newRows.nonEmpty) {
                            // Both the old and new row lists must be empty to skip this. rows and
                            // currentActualSize are then replaced together, with the table
                            // notified inside the same compound update and preserveSelection
                            // wrapper.
                            compoundUpdate {
                                preserveSelection {
                                    // Update actual size of model.
                                    currentActualSize = newActSize

                                    // Update model.
                                    rows = newRows

                                    notifyTableDataChanged()
                                }
                            }
                        }

                        // This checks rows after any swap, so it reflects the new content.
                        if (rows.isEmpty)
                            overlay.foreach(_.showMessage(true))
                    }
                }
                else {
                    // Clears the rows. The message then tells whether the GUI is not connected,
                    // has no nodes, or only has task monitoring turned off.
                    eventQueue {
                        compoundUpdate {
                            rows = Seq.empty

                            notifyTableDataChanged()

                            overlay.foreach(_.showMessage("No Sessions",
                                if (VisorGuiModel.cindy.isConnected)
                                    if (VisorGuiModel.cindy.nodes.size > 0)
                                        "Task monitoring is disabled for performance reasons. Click {here:u} to enable."
                                    else
                                        "No nodes in topology."
                                else
                                    "Visor not connected to grid."))
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the rows a cancel action may act on: the selected rows, or every row when nothing is
     * selected and emptyAsAll is true. It keeps only sessions that are STARTED or UNDEFINED, have
     * an originating node, and have not already been cancelled.
     */
    def candidatesToCancel(emptyAsAll: Boolean): scala.collection.immutable.IndexedSeq[VisorTaskSessionRow] = {
        def extract(row: Int): VisorTaskSessionRow = {
            // Loop indices are view positions, so each is mapped through getActualRowAt to the
            // model row before it is read from rows.
            rows(sortableTable.getActualRowAt(row))
        }

        val sm = sortableTable.getSelectionModel

        // When nothing is selected and emptyAsAll is false, this yields an empty result, since no
        // index passes isSelectedIndex.
        val candidates =
            (if (sm.isSelectionEmpty && emptyAsAll)
                for (row <- 0 until rows.size) yield extract(row)
            else
                for (row <- 0 until rows.size; if sm.isSelectedIndex(row)) yield extract(row)).filter(ses =>
                (ses.state == VisorTaskSessionState.STARTED || ses.state == VisorTaskSessionState.UNDEFINED) &&
                    ses.originalNodeId != null &&
                    !canceledSessions.contains(ses.id)
            )

        candidates
    }

    /**
     * Marks the given sessions as cancelled, asks cindy to cancel them, then refreshes the table.
     * An empty list does nothing.
     */
    def cancelSessions(sessions: Seq[VisorTaskSessionRow]) {
        assert(sessions != null)

        val ids = sessions.map(_.id)

        if (ids.nonEmpty) {
            // Recording the ids before the refresh lets the new rows show REQUESTED. The refresh
            // also drops ids that are no longer shown.
            synchronized {
                canceledSessions ++= ids
            }

            VisorGuiModel.cindy.cancelTasksSessions(ids)

            updateModelAsync()
        }
    }
}

/**
 * Row of task sessions table.
 */
case class VisorTaskSessionRow(
    id: GridUuid,
    name: String,
    originalNodeId: UUID,
    startTs: Long,
    endTs: Long,
    state: VisorTaskSessionState.VisorTaskSessionState,
    duration: Long,
    running: Int,
    finished: Int,
    cancels: Int,
    failovers: Int,
    failures: Int,
    rejections: Int,
    cancelStatus: VisorTaskSessionCancelStatus.VisorTaskSessionCancelStatus
)
