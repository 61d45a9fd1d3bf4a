package org.renvano.visor.gui.tabs.compute

import java.util.{Comparator, UUID}
import javax.swing.table.TableCellRenderer

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common.renderers._
import org.renvano.visor.gui.common.table.VisorFilterableTableModel
import org.renvano.visor.gui.model.impl.tasks.VisorDataCollectorTask
import org.renvano.visor.gui.model.VisorModelUtils._
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.model.data.VisorTaskSession
import org.renvano.visor.gui.VisorFormat
import org.renvano.visor.gui.pref.VisorPreferences

/**
 * Task table model.
 */
class VisorTasksTableModel extends VisorFilterableTableModel {
    /** */
    @volatile private[this] var rows = Seq.empty[VisorTaskRow]

    /** Whether to show system tasks. */
    @volatile var showSysTasks = VisorPreferences.isShowSystemTasks

    /** */
    @volatile private[this] var nids: Seq[UUID] = null

    /** Converts rate to string. */
    private[this] val rateToString = (value: Any) => value match {
        case rate: VisorRate => rate.display
        case _ => value.toString
    }

    /**
     * @param row Row index.
     * @param col Column index.
     */
    @impl def unfilteredValueAt(row: Int, col: Int): Any = {
        val t = rows(row)

        col match {
            case 0 => t.displayedTaskName
            case 1 => t.oldest.asInstanceOf[AnyRef]
            case 2 => t.latest.asInstanceOf[AnyRef]
            case 3 => t.minDuration.asInstanceOf[AnyRef]
            case 4 => t.avgDuration.asInstanceOf[AnyRef]
            case 5 => t.maxDuration.asInstanceOf[AnyRef]
            case 6 => t.minNodes.asInstanceOf[AnyRef]
            case 7 => t.avgNodes.asInstanceOf[AnyRef]
            case 8 => t.maxNodes.asInstanceOf[AnyRef]
            case 9 => t.totalSessions.asInstanceOf[AnyRef]
            case 10 => t.totalFailures.asInstanceOf[AnyRef]
            case 11 => t.execRate
        }
    }

    /** @inheritdoc */
    @impl def unfilteredRowCount = rows.length

    /** @inheritdoc */
    @impl protected def textToFilter(row: Int): String = rows(row).displayedTaskName

    /**
     * This method is used to generate columns tooltips.
     *
     * @param col Column index.
     * @return Column tooltip for specified columns.
     */
    @impl def getToolTipText(col: Int): String = {
        col match {
            case 0 =>
                <html><b>Task Name</b>{SORT_TOOLTIP_HTML}</html>

            case 1 =>
                <html><b>Oldest Session</b>{SORT_TOOLTIP_HTML}</html>

            case 2 =>
                <html><b>Latest Session</b>{SORT_TOOLTIP_HTML}</html>

            case 3 =>
                <html><b>Minimum Duration</b>{SORT_TOOLTIP_HTML}</html>

            case 4 =>
                <html><b>Average Duration</b>{SORT_TOOLTIP_HTML}</html>

            case 5 =>
                <html><b>Maximum Duration</b>{SORT_TOOLTIP_HTML}</html>

            case 6 =>
                <html><b>Minimum Nodes</b>{SORT_TOOLTIP_HTML}</html>

            case 7 =>
                <html><b>Average Nodes</b>{SORT_TOOLTIP_HTML}</html>

            case 8 =>
                <html><b>Maximum Nodes</b>{SORT_TOOLTIP_HTML}</html>

            case 9 =>
                <html><b>Total Sessions</b>{SORT_TOOLTIP_HTML}</html>

            case 10 =>
                <html><b>Total Failures</b>{SORT_TOOLTIP_HTML}</html>

            case 11 =>
                <html><b>Execution Rate</b><br/>Number Of Started Sessions In Time Interval{SORT_TOOLTIP_HTML} </html>
        }
    }

    /**
     * @param col Column index in model.
     */
    override def columnWidth(col: Int) = {
        col match {
            case 0 => remainingColumnWidth(0) // Task Name.
            case 1 => 125 // Oldest Session.
            case 2 => 125 // Latest Session.
            case 3 => 85 // Min Duration.
            case 4 => 85 // Avg Duration.
            case 5 => 85 // Max Duration.
            case 6 => 80 // Min Nodes.
            case 7 => 80 // Avg Nodes.
            case 8 => 80 // Max Nodes.
            case 9 => 70 // Total Executions.
            case 10 => 70 // Failed Executions.
            case 11 => 125 // Execution Rate.
            case _ => 70
        }
    }

    /**
     * @param col Column index in model.
     */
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

    /** @inheritdoc */
    @impl def cellRenderer(col: Int): TableCellRenderer = {
        col match {
            case 0 => new VisorTextCellRenderer(2, highlight = (row: Int) => (subStringIndex(row)(0), filterLen))

            case 1 => new VisorTimeStampCellRenderer(xmlElementToString(
                <span><b>Oldest Session</b> {"\u27af"} </span>))

            case 2 => new VisorTimeStampCellRenderer(xmlElementToString(
                <span><b>Latest Session</b> {"\u27af"} </span>))

            case 3 => new VisorTimeRangeCellRenderer(xmlElementToString(
                <span><b>Minimum Duration</b> {"\u27af"} </span>))

            case 4 => new VisorTimeRangeCellRenderer(xmlElementToString(
                <span><b>Average Duration</b> {"\u27af"} </span>))

            case 5 => new VisorTimeRangeCellRenderer(xmlElementToString(
                <span><b>Maximum Duration</b> {"\u27af"} </span>))

            case 11 => new VisorTextCellRenderer(valueMk = rateToString, tipMk = rateToString)

            case _ => new VisorTextCellRenderer
        }
    }

    /**
     * @param col Column index in model.
     */
    override def columnComparator(col: Int): Option[Comparator[_]] = {
        col match {
            case 11 => VisorTextCellRenderer.RATE_COMP

            case _ => None
        }
    }

    /**
     * @return Number of columns in model.
     */
    @impl def getColumnCount() = 12

    /**
     * Filters model by node IDs.
     * @param nodeIds Node IDs to filter by.
     */
    def filterByNodeId(nodeIds: Seq[UUID]) {
        this.nids = nodeIds

        updateModelAsync()
    }

    /**
     * @param idx Row index.
     * @return Task row for specified row.
     */
    def rowAt(idx: Int) = rows(actualRowAt(idx))

    /**
     * @param actualRow Actual row index.
     * @return Selection key for specified row.
     */
    override def selectionKeyAt(actualRow: Int): String = rows(actualRow).displayedTaskName

    /**
     * Updates table model.
     */
    def updateModelAsync() {
        spawn {
            if (sortableTable != null) {
                if (VisorGuiModel.cindy.taskMonitoringEnabled) {
                    val filteredTasks = VisorGuiModel.cindy.tasks.filter(task => {
                        val internalFilter = if (showSysTasks) true else !task.internal

                        // Filter by selected nodes.
                        val nidFilter =
                            nids == null || task.sessions.exists((ses: VisorTaskSession) => ses.nodeIds.exists(nids.contains(_)))

                        internalFilter && nidFilter
                    })

                    val newRows = filteredTasks.map(task => VisorTaskRow(
                        task.taskName,
                        taskSimpleName(task.taskName, task.taskClassName),
                        task.oldest,
                        task.latest,
                        task.minDuration,
                        task.avgDuration,
                        task.maxDuration,
                        task.minNodes,
                        task.avgNodes,
                        task.maxNodes,
                        task.totalSessions,
                        task.totalFailures,
                        VisorRate(task.totalSessions, task.startRange)
                    ))

                    eventQueue {
                        overlay.foreach(_.setMessage("No Tasks", "Were any tasks executed?"))

                        preserveSelection(() => {
                            if (rows.nonEmpty || newRows.nonEmpty) {
                                rows = newRows.sortBy(_.displayedTaskName.toLowerCase)

                                notifyTableDataChanged()
                            }
                        })

                        if (rows.isEmpty)
                            overlay.foreach(_.showMessage(true))
                    }
                }
                else eventQueue {
                    preserveSelection(() => {
                        rows = Seq.empty[VisorTaskRow]
                        notifyTableDataChanged()

                        overlay.foreach(ovr => {
                            val s = if (VisorGuiModel.cindy.isConnected) {
                                val allNids = VisorGuiModel.cindy.nodeIds

                                if (allNids.size > 0) {
                                    if (eventsHardcoded(allNids, VisorDataCollectorTask.VISOR_TASK_EVTS))
                                        "Were any tasks executed?"
                                    else
                                        "Task monitoring is disabled for performance reasons. Click {here:u} to enable."
                                }
                                else
                                    "No nodes in topology."
                            }
                            else
                                "Visor not connected to grid."

                            ovr.showMessage("No Tasks", s)
                        })
                    })
                }
            }
        }
    }
}

/** Rate representation. */
case class VisorRate(cnt: Int, time: Long) {
    val display = if (cnt > 0) cnt + " in " + VisorFormat.dhmsSpan(math.max(1000, time)) else "n/a"
}

/**
 * Descriptor for task table.
 */
case class VisorTaskRow(
    taskName: String,
    displayedTaskName: String,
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
    execRate: VisorRate
)
