package org.renvano.visor.gui.tabs.streamer

import java.util.{UUID, Comparator}
import javax.swing.table.TableCellRenderer
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.renderers._
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.model.data.VisorStreamerMetrics
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common.table.VisorFilterableTableModel
import org.renvano.visor.gui.model.data.VisorUpdateSource._
import VisorTextCellRenderer._
import scala.annotation.switch

/**
 * Streamers table model.
 */
class VisorStreamersTableModel extends VisorFilterableTableModel {
    /** Holder for row 'Visor Streamers' table. */
    private class VisorStreamerRow(
        // Streamer's name.
        val name: String,
        // Capacity.
        var capacity: Long = 0,
        // Active stages.
        var active: Long = 0,
        // Waiting stages.
        var waiting: Long = 0,
        // Minimum pipeline execution time.
        var pipelineMinExecutionTime: Long = 0,
        // Maximum pipeline execution time.
        var pipelineMaxExecutionTime: Long = 0,
        // Average pipeline execution time.
        var pipelineAvgExecutionTime: Long = 0,
        // Minimum pipeline execution nodes count.
        var pipelineMinExecutionNodes: Long = 0,
        // Average pipeline execution nodes count.
        var pipelineAvgExecutionNodes: Long = 0,
        // Maximum pipeline execution nodes count.
        var pipelineMaxExecutionNodes: Long = 0,
        // Minimum query execution time.
        var queryMinExecutionTime: Long = 0,
        // Average query execution time.
        var queryAvgExecutionTime: Long = 0,
        // Maximum query execution time.
        var queryMaxExecutionTime: Long = 0,
        // Minimum query execution nodes count.
        var queryMinExecutionNodes: Long = 0,
        // Average query execution nodes count.
        var queryAvgExecutionNodes: Long = 0,
        // Maximum query execution nodes count.
        var queryMaxExecutionNodes: Long = 0,
        // Window size.
        var windowSize: Long = 0,
        // Load (% of capacity).
        var load: Double = 0,
        // Load deviation.
        var loadDeviation: Double = 0
    ) {
        /**
         * Add given streamer metrics to this row.
         *
         * @param m Metrics to add.
         */
        def add(m: VisorStreamerMetrics) {
            capacity += m.capacity

            active += m.active
            waiting += m.waiting

            pipelineMinExecutionTime += m.pipelineMinExecutionTime
            pipelineAvgExecutionTime += m.pipelineAvgExecutionTime
            pipelineMaxExecutionTime += m.pipelineMaxExecutionTime
            pipelineMinExecutionNodes += m.pipelineMinExecutionNodes
            pipelineAvgExecutionNodes += m.pipelineAvgExecutionNodes
            pipelineMaxExecutionNodes += m.pipelineMaxExecutionNodes

            queryMinExecutionTime += m.queryMinExecutionTime
            queryAvgExecutionTime += m.queryAvgExecutionTime
            queryMaxExecutionTime += m.queryMaxExecutionTime
            queryMinExecutionNodes += m.queryMinExecutionNodes
            queryAvgExecutionNodes += m.queryAvgExecutionNodes
            queryMaxExecutionNodes += m.queryMaxExecutionNodes

            windowSize += m.windowSize
        }

        /**
         * Calculate average values in this table row model.
         *
         * @param n Count to use for average values calculation.
         */
        def avg(n: Int) {
            pipelineMinExecutionTime /= n
            pipelineAvgExecutionTime /= n
            pipelineMaxExecutionTime /= n
            pipelineMinExecutionNodes /= n
            pipelineAvgExecutionNodes /= n
            pipelineMaxExecutionNodes /= n

            queryMinExecutionTime /= n
            queryAvgExecutionTime /= n
            queryMaxExecutionTime /= n
            queryMinExecutionNodes /= n
            queryAvgExecutionNodes /= n
            queryMaxExecutionNodes /= n

            windowSize /= n
        }
    }

    // Rows data.
    @volatile private[this] var rows: Seq[VisorStreamerRow] = Seq.empty

    // Selected node IDs.
    @volatile private[streamer] var nids: Seq[UUID] = Seq.empty

    // Flag for pipeline metrics.
    private[this] var showPipelineMetrics = true

    /**
     * Put data into table model.
     */
    def updateModel() {
        if (sortableTable != null) {
            val streamers = VisorGuiModel.cindy.streamers.
                filter(t => nids.isEmpty || nids.contains(t._1)).
                values.flatten groupBy(_.name)

            val newRows = new collection.mutable.ArrayBuffer[VisorStreamerRow](streamers.size)

            streamers foreach (s => {
                var totalCap = 0

                var loads = Seq.empty[Double]

                val row = s._2.foldLeft(new VisorStreamerRow(s._1))((a, st) => {
                    val m = st.metrics

                    a.add(m)

                    // If at least one node in grid has 'capacity = -1' - use this flag for cluster capacity.
                    if(m.capacity == -1 || totalCap == -1)
                        totalCap = -1
                    else
                        totalCap += m.capacity

                    loads +:= (if (m.capacity == -1) -1 else m.active * 100d / m.capacity)

                    a
                })

                // Load factor.
                row.load = if (totalCap > 0)
                    row.active * 100d / totalCap
                else if (totalCap == 0)
                    0
                else
                    -1

                // Load dev.
                row.loadDeviation =
                    if (loads.contains(-1)) {
                        -1d
                    }
                    else {
                        val avg = loads.sum / loads.size

                        math.sqrt(loads.map(load => math.pow(load - avg, 2)).sum / loads.size)
                    }

                row.avg(s._2.size)
                
                newRows += row
            })

            if (rows.nonEmpty || newRows.nonEmpty) {
                eventQueue(preserveSelection(() => {
                    rows = newRows.sortBy(_.name.toUpperCase)

                    notifyTableDataChanged()
                }))
            }
        }
    }

    updateModel()

    VisorGuiModel.cindy.register(this, TOPOLOGY, (_) => updateModel())

    @impl def unfilteredValueAt(row: Int, col: Int): Any = {
        val m = rows(row)

        (col: @switch) match {
            case 0 => m.name
            case 1 => m.active.asInstanceOf[AnyRef]
            case 2 => m.waiting.asInstanceOf[AnyRef]
            case 3 => m.load.asInstanceOf[AnyRef]
            case 4 => m.loadDeviation.asInstanceOf[AnyRef]
            case 5 =>
                (if (showPipelineMetrics) m.pipelineMinExecutionTime else m.queryMinExecutionTime).asInstanceOf[AnyRef]
            case 6 =>
                (if (showPipelineMetrics) m.pipelineAvgExecutionTime else m.queryAvgExecutionTime).asInstanceOf[AnyRef]
            case 7 =>
                (if (showPipelineMetrics) m.pipelineMaxExecutionTime else m.queryMaxExecutionTime).asInstanceOf[AnyRef]
            case 8 =>
                (if (showPipelineMetrics) m.pipelineMinExecutionNodes else m.queryMinExecutionNodes).asInstanceOf[AnyRef]
            case 9 =>
                (if (showPipelineMetrics) m.pipelineAvgExecutionNodes else m.queryAvgExecutionNodes).asInstanceOf[AnyRef]
            case 10 =>
                (if (showPipelineMetrics) m.pipelineMaxExecutionNodes else m.queryMaxExecutionNodes).asInstanceOf[AnyRef]
            case 11 => m.windowSize.asInstanceOf[AnyRef]
        }
    }

    @impl def unfilteredRowCount: Int = rows.length

    @impl protected def textToFilter(row: Int): String = rows(row).name

    @impl def getColumnCount(): Int = 12

    /**
     * Return actual metrics name.
     *
     * @return Actual metrics name.
     */
    private[this] def metricsName = if (showPipelineMetrics) "Pipeline" else "Query"

    @impl def getToolTipText(col: Int): String = {
        val s = metricsName

        (col: @switch) match {
            case 0 => xmlElementToString(<html><b>Streamer Name</b>{SORT_TOOLTIP_HTML}</html>)
            case 1 => xmlElementToString(<html><b>Active Stage Executions</b>{SORT_TOOLTIP_HTML}</html>)
            case 2 => xmlElementToString(<html><b>Waiting Stage Executions</b>{SORT_TOOLTIP_HTML}</html>)
            case 3 => xmlElementToString(<html><b>Load, %</b>{SORT_TOOLTIP_HTML}</html>)
            case 4 => xmlElementToString(<html><b>Load Deviation, %</b>{SORT_TOOLTIP_HTML}</html>)
            case 5 => xmlElementToString(<html><b>Minimum {s} Execution Time</b>{SORT_TOOLTIP_HTML}</html>)
            case 6 => xmlElementToString(<html><b>Average {s} Execution Time</b>{SORT_TOOLTIP_HTML}</html>)
            case 7 => xmlElementToString(<html><b>Maximum {s} Execution Time</b>{SORT_TOOLTIP_HTML}</html>)
            case 8 => xmlElementToString(<html><b>Minimum {s} Execution Nodes Count</b>{SORT_TOOLTIP_HTML}</html>)
            case 9 => xmlElementToString(<html><b>Average {s} Execution Nodes Count</b>{SORT_TOOLTIP_HTML}</html>)
            case 10 => xmlElementToString(<html><b>Maximum {s} Execution Nodes Count</b>{SORT_TOOLTIP_HTML}</html>)
            case 11 => xmlElementToString(<html><b>Current Window Size</b>{SORT_TOOLTIP_HTML}</html>)
        }
    }

    override def columnWidth(col: Int) = col match {
        case 0 => 200
        case 1 | 2 | 3 => 85
        case 4 => 120
        case 11 => 150
        case _ => 110
    }

    override def getColumnName(col: Int) = (col: @switch) match {
        case 0 => "Streamer Name"
        case 1 => "Active"
        case 2 => "Waiting"
        case 3 => "Load, %"
        case 4 => "Load Dev., %"
        case 5 => "Min Time"
        case 6 => "Avg Time"
        case 7 => "Max Time"
        case 8 => "Min Nodes"
        case 9 => "Avg Nodes"
        case 10 => "Max Nodes"
        case 11 => "Window Size"
    }

    @impl def cellRenderer(col: Int): TableCellRenderer = {
        val s = metricsName

        (col: @switch) match {
            case 0 =>
                new VisorStreamerNameCellRenderer((row: Int) =>
                    subStringIndex(row)(0) -> filterLen
                )
            case 1 =>
                VisorNumberCellRenderer(
                    xmlElementToString(<html><b>Active Stage Executions</b> => %s</html>),
                    VisorNumberCellRendererMode.BIG_NUMBER,
                    0
                )
            case 2 =>
                VisorNumberCellRenderer(
                    xmlElementToString(<html><b>Waiting Stage Executions</b> => %s</html>),
                    VisorNumberCellRendererMode.BIG_NUMBER,
                    0
                )
            case 3 =>
                VisorNumberCellRenderer(
                    xmlElementToString(<html><b>Load, %%</b> => %s</html>),
                    VisorNumberCellRendererMode.PERCENT_POSITIVE,
                    0
                )
            case 4 =>
                VisorNumberCellRenderer(
                    xmlElementToString(<html><b>Load Deviation, %%</b> => %s</html>),
                    VisorNumberCellRendererMode.PERCENT_POSITIVE,
                    0
                )
            case 5 =>
                new VisorTimeRangeCellRenderer(
                    xmlElementToString(<span><b>Minimum {s} Execution Time</b> {"\u27af"} </span>))
            case 6 =>
                new VisorTimeRangeCellRenderer(
                    xmlElementToString(<span><b>Average {s} Execution Time</b> {"\u27af"} </span>))
            case 7 =>
                new VisorTimeRangeCellRenderer(
                    xmlElementToString(<span><b>Maximum {s} Execution Time</b> {"\u27af"} </span>))
            case 8 =>
                VisorNumberCellRenderer(
                    xmlElementToString(<html><b>Minimum {s} Execution Nodes Count</b> => %s</html>),
                    VisorNumberCellRendererMode.BIG_NUMBER,
                    0
                )
            case 9 =>
                VisorNumberCellRenderer(
                    xmlElementToString(<html><b>Average {s} Execution Nodes Count</b> => %s</html>),
                    VisorNumberCellRendererMode.BIG_NUMBER,
                    0
                )
            case 10 =>
                VisorNumberCellRenderer(
                    xmlElementToString(<html><b>Maximum {s} Execution Nodes Count</b> => %s</html>),
                    VisorNumberCellRendererMode.BIG_NUMBER,
                    0
                )
            case 11 =>
                VisorNumberCellRenderer(
                    xmlElementToString(<html><b>Window Size</b> => %s</html>),
                    VisorNumberCellRendererMode.BIG_NUMBER,
                    0
                )
        }
    }

    override def columnComparator(col: Int): Option[Comparator[_]] = (col: @switch) match {
        case 0 => IGNORE_CASE_STR_COMP
        case _ => None
    }

    /**
     * Cleanup table model resources.
     */
    def cleanup() {
        VisorGuiModel.cindy.unregister(this)
    }

    /**
     * Filter by given nodes IDs.
     *
     * @param nids Node ids to filter by.
     */
    def filterByNodeIds(nids: Seq[UUID]) {
        this.nids = nids

        updateModel()
    }

    /**
     * Flip metrics mode.
     */
    def toggleMetrics() {
        showPipelineMetrics = !showPipelineMetrics

        preserveSelection(() => {
            // Change renderers in metrics columns.
            for (c <- 5 to 10)
                sortableTable.getColumnModel.getColumn(c).setCellRenderer(cellRenderer(c))

            notifyTableDataChanged()
        })
    }

    /**
     * Selection key.
     */
    @impl def selectionKeyAt(actualRow: Int): String =
        rows(actualRow).name
}
