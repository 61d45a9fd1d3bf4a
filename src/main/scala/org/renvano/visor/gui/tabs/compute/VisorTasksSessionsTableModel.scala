package org.renvano.visor.gui.tabs.compute

import org.renvano.visor.gui.common.renderers._

import javax.swing.table.TableCellRenderer
import org.renvano.visor.gui.model.data._
import java.util.{Comparator, UUID}
import org.renvano.visor.gui.model.{VisorModelUtils, VisorGuiModel}
import org.renvano.grid._
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.{VisorRelatedPanelListener}
import org.renvano.visor.gui.model.impl.tasks.VisorDataCollectorTask
import scala.collection.mutable.ArrayBuffer
import org.jetbrains.annotations.Nullable
import org.renvano.visor.gui.common.table.VisorFilterableTableModel
import org.renvano.visor.gui.model.data.VisorTaskSessionState._
import org.renvano.visor.gui.VisorGuiUtils

/** Table model for task sessions. */
class VisorTasksSessionsTableModel extends VisorFilterableTableModel with VisorRelatedPanelListener[UUID] {
    /** Only small subset of tasks/sessions will ever be shown. */
    private[compute] val SHOW_LIMIT = 1000

    /** Items count before actual filtering. */
    private[compute] var currActualSize: Int = 0

    /** Session states filter. */
    private[this] var filterStates: Seq[VisorTaskSessionState] = Seq(STARTED, FINISHED, TIMEDOUT, FAILED, UNDEFINED)

    /** Rows for table with tasks. */
    @volatile private[this] var rows: Seq[VisorTaskSessionRow] = Seq.empty

    /** Node ids filter. */
    @volatile private[this] var nids: Seq[UUID] = Seq.empty

    /** Task names filter.  */
    @volatile private[this] var taskNames: Seq[String] = Seq.empty

    /** IDs of sessions requested for cancellation. */
    @volatile private[this] var canceledSessions: Set[GridUuid] = Set.empty

    /**
      * @param row Row index.
      * @param col Columns index.
      * @return Value for cell.
      */
    @impl def unfilteredValueAt(row: Int, col: Int): Any = {
        val ses = rows(row)

        col match {
            case 0 => ses.id
            case 1 => ses.name -> ses.state
            case 2 => ses.displayNodeId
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
      * @return Unfiltered row count in underlying model.
      */
    @impl def unfilteredRowCount: Int = rows.length

    /**
      * @param row Unfiltered row index in underlying model.
      * @return Text to filter for given row.
      */
    @impl protected def textToFilter(row: Int): String = rows(row).name

    @impl def getColumnCount(): Int = 13

    @impl def getToolTipText(col: Int): String = {
        val tip = col match {
            case 0 => <html><b>Session ID</b>{SORT_TOOLTIP_HTML}</html>
            case 1 => <html><b>Task Name</b>{SORT_TOOLTIP_HTML}</html>
            case 2 => <html><b>Originating Node ID8</b>{SORT_TOOLTIP_HTML}</html>
            case 3 => <html><b>Start Timestamp</b>{SORT_TOOLTIP_HTML}</html>
            case 4 => <html><b>End Timestamp</b>{SORT_TOOLTIP_HTML}</html>
            case 5 => <html><b>Duration</b>{SORT_TOOLTIP_HTML}</html>
            case 6 => <html><b>Running Jobs</b> Per Session{SORT_TOOLTIP_HTML} </html>
            case 7 => <html><b>Finished Jobs</b> Per Session{SORT_TOOLTIP_HTML} </html>
            case 8 => <html><b>Job Cancellations</b> Per Session{SORT_TOOLTIP_HTML} </html>
            case 9 => <html><b>Job Failovers</b> Per Session{SORT_TOOLTIP_HTML} </html>
            case 10 => <html><b>Job Failures</b> Per Session{SORT_TOOLTIP_HTML} </html>
            case 11 => <html><b>Job Rejections</b> Per Session{SORT_TOOLTIP_HTML} </html>
            case 12 => <html>User Request For <b>Task Session Cancellation</b>{SORT_TOOLTIP_HTML}</html>
        }

        VisorGuiUtils.xmlElementToString(tip)
    }

    /** Initialize table columns. */
    override def columnWidth(col: Int) = col match {
        case 0 => 100 // ID8.
        case 1 => remainingColumnWidth(1) // Name.
        case 2 => 90 // Node ID8.
        case 3 => 140 // Start Time.
        case 4 => 140 // End Time.
        case 5 => 65 // Duration.
        case 12 => 85 // Cancel status.
        case _ => 60
    }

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

    @impl def cellRenderer(col: Int): TableCellRenderer = {
        col match {
            case 0 => new VisorGridUuid8CellRenderer()
            case 1 => new VisorTaskSessionNameCellRenderer(row => subStringIndex(row)(0) -> filterLen)
            case 2 => new VisorNodeId8CellRenderer()
            case 3 => new VisorTimeStampCellRenderer(VisorGuiUtils.xmlElementToString(<span><b>Start Timestamp</b> {"\u27af"} </span>))
            case 4 => new VisorTimeStampCellRenderer(VisorGuiUtils.xmlElementToString(<span><b>End Timestamp</b> {"\u27af"} </span>))
            case 5 => new VisorTimeRangeCellRenderer(VisorGuiUtils.xmlElementToString(<span><b>Duration</b> {"\u27af"} </span>))
            case 12 => new VisorTaskSessionCancelStatusCellRenderer
            case _ => new VisorTextCellRenderer
        }
    }

    override def columnComparator(col: Int): Option[Comparator[_]] = {
        col match {
            case 0 => VisorGridUuid8CellRenderer.GRID_UUID_COMP
            case 1 => VisorTextCellRenderer.IGNORE_CASE_STR_COMP
            case 2 => VisorNodeId8CellRenderer.NODE_ID8_COMP
            case _ => None
        }
    }

    /** {@inheritDoc} */
    override def onRelatedChanged(related: Seq[UUID]) {
        nids = related
    }

    /**
      * Filter by task names.
      *
      * @param taskNames Tasks names.
      */
    def filterByTaskNames(taskNames: Seq[String]) {
        this.taskNames = taskNames

        updateModelAsync()
    }

    /**
      * Filter by task name.
      *
      * @param filter Search string.
      */
    def filterByTaskName(@Nullable filter: String) {
        filterStr = if (filter == null || filter.trim.isEmpty) null else filter.trim.toLowerCase

        updateModelAsync()
    }

    /**
      * Filter by session states.
      *
      * @param states Session states to show.
      */
    def filterBySessionState(states: Seq[VisorTaskSessionState]) {
        filterStates = states

        updateModelAsync()
    }

    @impl def selectionKeyAt(actualRow: Int): GridUuid = rows(actualRow).id

    /**
      * Rebuilds rows in background and applies them on event queue.
      */
    def updateModelAsync() {
        VisorGuiUtils.spawn({
            if (sortableTable != null) {
                if (VisorGuiModel.cindy.taskMonitoringEnabled) {
                    // Only small subset of tasks sessions will ever be shown.
                    val filteredTasks = VisorGuiModel.cindy.tasks.filter(task => {
                        (taskNames.contains(task.taskName)) &&
                            (filterStr == null ||
                                VisorGuiUtils.taskSimpleName(task.taskName, task.taskClassName)
                                    .toLowerCase().indexOf(filterStr) != -1)
                    })

                    var buf = ArrayBuffer.empty[VisorTaskSession]
                    var newActSize = 0

                    if (filteredTasks.size > 0) {
                        var limit = math.max(1, SHOW_LIMIT / filteredTasks.size)
                        var saved = SHOW_LIMIT % filteredTasks.size

                        val sessions = filteredTasks
                            .map(task => {
                            task.sessions.filter(ses => {
                                    filterStates.contains(ses.state) && (
                                        nids.isEmpty || (ses.nodeIds.exists(elem => nids.contains(elem)))
                                        )
                                })
                        })
                            .sortBy(_.size).toList

                        def addSessions(a: List[Array[VisorTaskSession]]) {
                            a match {
                                case head :: Nil =>
                                    limit = limit + saved

                                    updateBuffer(head)

                                case head :: tail =>
                                    updateBuffer(head)

                                    val diff = limit - head.size

                                    if (diff > 0) {
                                        limit = limit + (diff / tail.size)
                                        saved = saved + (diff % tail.size)
                                    }

                                    addSessions(tail)

                                case _ =>
                            }
                        }

                        addSessions(sessions)

                        def updateBuffer(arr: Array[VisorTaskSession]) {
                            val size = arr.size

                            newActSize = newActSize + size

                            if (size > limit)
                                buf ++= arr.slice(size - limit, size)
                            else
                                buf ++= arr
                        }

                        val bufSize = buf.size

                        if (bufSize > SHOW_LIMIT)
                            buf = buf.slice(bufSize - SHOW_LIMIT, bufSize)
                    }

                    synchronized {
                        canceledSessions = canceledSessions.intersect(buf.map(_.id).toSet)
                    }

                    // Jobs on all nodes are counted while no node is selected, as the node filter above reads it.
                    val cntNids = if (nids.isEmpty) null else nids

                    val newRows = buf.map(ses => {
                        val cancelStatus = if (canceledSessions.contains(ses.id))
                            ses.state match {
                                case STARTED | UNDEFINED =>
                                    if (ses.originalNodeId eq null)
                                        VisorTaskSessionCancelStatus.PROCESSED
                                    else
                                        VisorTaskSessionCancelStatus.REQUESTED

                                case _ => VisorTaskSessionCancelStatus.PROCESSED
                            }
                        else
                            VisorTaskSessionCancelStatus.NONE

                        val displayNodeId = if (ses.originalNodeId != null && VisorGuiModel.cindy.isVisorNode(ses.originalNodeId))
                            "Visor"
                        else
                            ses.originalNodeId

                        VisorTaskSessionRow(
                            ses.id,
                            VisorGuiUtils.taskSimpleName(ses.taskName, ses.taskClassName),
                            displayNodeId,
                            ses.originalNodeId,
                            ses.startTs,
                            ses.endTs,
                            ses.state,
                            ses.duration,
                            ses.running(cntNids),
                            ses.finished(cntNids),
                            ses.cancels(cntNids),
                            ses.failovers(cntNids),
                            ses.failures(cntNids),
                            ses.rejections(cntNids),
                            cancelStatus
                        )
                    })

                    VisorGuiUtils.eventQueue {
                        overlay.foreach(_.setMessage("No Sessions", "Were any tasks executed?"))

                        preserveSelection(() => {
                            if (rows.nonEmpty || newRows.nonEmpty) {
                                currActualSize = newActSize

                                rows = newRows.sortBy(_.id.shortString)

                                notifyTableDataChanged()
                            }
                        })

                        if (rows.isEmpty)
                            overlay.foreach(_.showMessage(true))
                    }
                }
                else
                    VisorGuiUtils.eventQueue {
                        preserveSelection(() => {
                            currActualSize = 0

                            rows = Seq.empty

                            notifyTableDataChanged()

                            overlay.foreach(ovr => ovr.showMessage("No Sessions",
                                if (VisorGuiModel.cindy.isConnected) {
                                    val allNids = VisorGuiModel.cindy.nodeIds

                                    if (allNids.size > 0) {
                                        val hardcodedEvts = VisorModelUtils.eventsHardcoded(allNids,
                                            VisorDataCollectorTask.VISOR_TASK_EVTS)

                                        if (hardcodedEvts)
                                            "Were any tasks executed?"
                                        else
                                            "Task monitoring is disabled for performance reasons. Click {here:u} to enable."
                                    }
                                    else
                                        "No nodes in topology."
                                }
                                else
                                    "Visor not connected to grid."
                            ))
                        })
                    }
            }
        })
    }

    /**
      * @param emptyAsAll Whether empty selection means all rows.
      * @return Sessions that can still be cancelled.
      */
    def candidatesToCancel(emptyAsAll: Boolean) = {
        def extract(row: Int): VisorTaskSessionRow = rows(actualRowAt(row))

        val sm = sortableTable.getSelectionModel

        (
            if (sm.isSelectionEmpty && emptyAsAll)
                0 until sortableTable.getRowCount map extract
            else
                0 until sortableTable.getRowCount filter sm.isSelectedIndex map extract
            ) filter (r =>
            r.originalNodeId != null &&
                (r.state == STARTED || r.state == UNDEFINED) &&
                !canceledSessions.contains(r.id)
            )
    }

    /**
      * @param sessions Sessions to cancel.
      */
    def cancelSessions(sessions: Seq[VisorTaskSessionRow]) {
        assert(sessions != null)

        // Session IDs to cancel.
        val ids = sessions.map(_.id)

        if (ids.nonEmpty) {
            // Supress all cancel buttons.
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
    displayNodeId: AnyRef,
    originalNodeId: UUID,
    startTs: Long,
    endTs: Long,
    state: VisorTaskSessionState,
    duration: Long,
    running: Int,
    finished: Int,
    cancels: Int,
    failovers: Int,
    failures: Int,
    rejections: Int,
    cancelStatus: VisorTaskSessionCancelStatus.VisorTaskSessionCancelStatus
)
