/*
 * Feeds a twelve-column Swing table of per-task execution statistics, with a text filter applied
 * to each task's simple name. updateModelAsync reads the task list in the background, filters it
 * by the system-task flag and the selected nodes, and builds VisorTaskRow values. It then hands
 * the rows to the event queue, where the rows field is swapped and the table is notified. A node
 * selection change stores the new node ids first and then triggers that same refresh. The value,
 * name, width, tooltip and renderer methods all share one fixed column order, which getColumnCount
 * caps at 12.
 */
package org.renvano.visor.gui.tabs.compute

import org.renvano.grid.util.scala.impl
import java.util.UUID
import javax.swing.table.TableCellRenderer
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.VisorFormat.dhmsSpan
import org.renvano.visor.gui.common.renderers.{VisorTaskNameCellRenderer, VisorTextCellRenderer, VisorTimeRangeCellRenderer, VisorTimeStampCellRenderer}
import org.renvano.visor.gui.common.table.VisorFilterableTableModel
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.nodes.{VisorNodesSelectionEvent, VisorNodesSelectionListener}
import org.renvano.visor.gui.pref.VisorPreferences

/**
 * Model for tasks table.
 */
class VisorTasksTableModel extends VisorFilterableTableModel with VisorNodesSelectionListener {
    /** Rows. */
    @volatile private[this] var rows = Seq.empty[VisorTaskRow]

    /** Current show system tasks flag. */
    @volatile var showSystemTasks = VisorPreferences.isShowSystemTasks

    /** Current selected nodes. */
    @volatile private[this] var nids = Seq.empty[UUID]

    // Provides data to a table.
    @impl def unfilteredValueAt(row: Int, col: Int): Any = {
        // The row index addresses the unfiltered rows sequence, so it is valid only against the
        // snapshot the table was last notified about.
        val t = rows(row)

        // Columns must stay in the order used by getColumnName, getToolTipText and cellRenderer;
        // an index outside 0 to 11 matches no case and throws a MatchError.
        col match {
            case 0 => t.taskName
            case 1 => t.oldest
            case 2 => t.latest
            case 3 => t.minDuration
            case 4 => t.avgDuration
            case 5 => t.maxDuration
            case 6 => t.minNodes
            case 7 => t.avgNodes
            case 8 => t.maxNodes
            case 9 => t.totalSessions
            case 10 => t.totalFailures
            case 11 => t.execRate
        }
    }

    /**
     * Counts every row, including ones the text filter hides, because filtering is applied on top
     * of this count.
     */
    @impl def unfilteredRowCount = rows.length

    /**
     * Gets text to filter from.
     *
     * @param row Model row index to filter text at.
     */
    @impl protected def textToFilter(row: Int): String = {
        val taskName = rows(row).taskName

        // The filter runs against the simple name built from the display name and class name pair,
        // the same string selectionKeyAt returns.
        taskSimpleName(taskName._1, taskName._2)
    }

    @impl def getToolTipText(col: Int) = {
        col match {
            case 0 => "<html><b>Task Name</b>" + SORT_TOOLTIP
            case 1 => "<html><b>Oldest Session</b>" + SORT_TOOLTIP
            case 2 => "<html><b>Latest Session</b>" + SORT_TOOLTIP
            case 3 => "<html><b>Minimum Duration</b>" + SORT_TOOLTIP
            case 4 => "<html><b>Average Duration</b>" + SORT_TOOLTIP
            case 5 => "<html><b>Maximum Duration</b>" + SORT_TOOLTIP
            case 6 => "<html><b>Minimum Nodes</b>" + SORT_TOOLTIP
            case 7 => "<html><b>Average Nodes</b>" + SORT_TOOLTIP
            case 8 => "<html><b>Maximum Nodes</b>" + SORT_TOOLTIP
            case 9 => "<html><b>Total Sessions</b>" + SORT_TOOLTIP
            case 10 => "<html><b>Total Failures</b>" + SORT_TOOLTIP
            case 11 => "<html><b>Execution Rate</b><br>Number Of Started Sessions In Time Interval" + SORT_TOOLTIP
        }
    }

    override def columnWidth(col: Int) = {
        col match {
            // The name column takes whatever width the other columns leave; columns 9 and 10 fall
            // through to 70.
            case 0 => remainingColumnWidth(0)
            case 1 => 125
            case 2 => 125
            case 3 => 85
            case 4 => 85
            case 5 => 85
            case 6 => 80
            case 7 => 80
            case 8 => 80
            case 11 => 125
            case _ => 70
        }
    }

    override def getColumnName(col: Int) = {
        col match {
            case 0 => "Task Name"
            case 1 => "Oldest"
            case 2 => "Latest"
            case 3 => "Min Time"
            case 4 => "Avg Time"
            case 5 => "Max Time"
            case 6 => "Min Nodes"
            case 7 => "Avg Nodes"
            case 8 => "Max Nodes"
            case 9 => "Sessions"
            case 10 => "Failures"
            case 11 => "Exec Rate"
        }
    }

    @impl def cellRenderer(col: Int): TableCellRenderer = {
        col match {
            // The renderer is given, per row, the first index from subStringIndex paired with the
            // current filter length.
            case 0 => new VisorTaskNameCellRenderer(row => (subStringIndex(row)(0), filterLen))
            case 1 => new VisorTimeStampCellRenderer("<b>Oldest Session</b> &#10159; ")
            case 2 => new VisorTimeStampCellRenderer("<b>Latest Session</b> &#10159; ")
            case 3 => new VisorTimeRangeCellRenderer("<b>Minimum Duration</b> &#10159; ")
            case 4 => new VisorTimeRangeCellRenderer("<b>Average Duration</b> &#10159; ")
            case 5 => new VisorTimeRangeCellRenderer("<b>Maximum Duration</b> &#10159; ")
            // Columns 6 to 11 have no dedicated renderer and are drawn as plain text.
            case _ => new VisorTextCellRenderer
        }
    }

    /**
     * Must equal the number of cases handled by unfilteredValueAt and getColumnName.
     */
    @impl def getColumnCount() = 12

    /**
     * @param e Selection change event.
     */
    @impl def onNodesSelectionChange(e: VisorNodesSelectionEvent) {
        // The ids are stored before the refresh so the background pass filters by them; an empty
        // sequence disables node filtering.
        nids = e.nodeIds

        updateModelAsync()
    }

    /**
     * Gets selection key at given row.
     * 
     * @param actualRow Actual row index.
     */
    override def selectionKeyAt(actualRow: Int) = {
        val (taskName, taskClsName) = rows(actualRow).taskName

        // Uses the same simple name as the text filter, so a selection is matched by task name
        // rather than by row position.
        taskSimpleName(taskName, taskClsName)
    }

    /**
     * Update tasks model.
     */
    def updateModelAsync() {
        // Filtering and row building run off the calling thread; rows is only reassigned inside
        // eventQueue blocks.
        spawn {
            // Nothing is refreshed until a table is attached to this model.
            if (sortableTable != null) {
                if (VisorGuiModel.cindy.taskMonitoringEnabled) {
                    val filteredTasks = VisorGuiModel.cindy.tasks.filter(task => {
                        // A task marked internal is dropped unless showSystemTasks is true; every
                        // other task always passes this test.
                        val internalFilter = if (!showSystemTasks) !task.internal else true
                        // A task is kept if at least one of its sessions lists at least one
                        // selected node id.
                        val nidFilter = if (nids.isEmpty) true
                        else task.sessions.exists(_.nodeIds.exists( uuid => nids.contains(uuid)))

                        internalFilter && nidFilter
                    })

                    val newRows = filteredTasks.map(task => new VisorTaskRow(
                        taskName = (task.taskName, task.taskClassName),
                        oldest = task.oldest,
                        latest = task.latest,
                        minDuration = task.minDuration,
                        avgDuration = task.avgDuration,
                        maxDuration = task.maxDuration,
                        minNodes = task.minNodes,
                        avgNodes = task.avgNodes,
                        maxNodes = task.maxNodes,
                        totalSessions = task.totalSessions,
                        totalFailures = task.totalFailures,
                        execRate = if (task.sessions.isEmpty) { "n/a" } else {
                            // The span is floored at 1000, so a startRange of 300 with 5 sessions
                            // renders as 5 in dhmsSpan(1000).
                            task.totalSessions + " in " + dhmsSpan(math.max(1000, task.startRange))
                        }
                    ))

                    eventQueue(() => {
                        // The overlay text is set every time, but it is shown only further down,
                        // once the rows are known to be empty.
                        overlay.foreach(v => v.setMessage("No Tasks", "Were any tasks executed?"))

                        // Skip table update when both old and new rows are empty.
                        if (rows.length > 0 || newRows.length > 0) {
                            // Selection is preserved across the swap, and the swap happens inside
                            // a single compound update.
                            compoundUpdate {
                                preserveSelection {
                                    rows = newRows

                                    notifyTableDataChanged()
                                }
                            }
                        }

                        // Checks rows after the possible swap, so the message also appears when
                        // the table was already empty and the update was skipped.
                        if (rows.length == 0)
                            overlay.foreach(_.showMessage(true))
                    })
                }
                else {
                    // With monitoring disabled, the rows are always cleared and no task data is
                    // read.
                    eventQueue(() => {
                        compoundUpdate {
                            rows = Seq.empty

                            notifyTableDataChanged()

                            overlay.foreach(ovr => {
                                // Not connected gives the connection message, connected with no
                                // nodes gives the topology message, and otherwise the message
                                // offers to enable monitoring.
                                ovr.showMessage(
                                    "No Tasks",
                                    if (VisorGuiModel.cindy.isConnected)
                                        if (VisorGuiModel.cindy.nodes().size > 0)
                                            "Tasks monitoring is disabled for performance reasons. Click {here:u} to enable."
                                        else
                                            "No nodes in topology."
                                    else
                                        "Visor not connected to grid."
                                )
                            })
                        }
                    })
                }
            }
        }
    }
}

/**
 * Descriptor for tasks.
 */
case class VisorTaskRow(
    taskName: (String, String),
    oldest: Long,
    latest: Long,
    minDuration: Long,
    avgDuration: Long,
    maxDuration: Long,
    minNodes: Int,
    avgNodes: Int,
    maxNodes: Int,
    totalSessions: Int,
    totalFailures: Int,
    execRate: String
)
