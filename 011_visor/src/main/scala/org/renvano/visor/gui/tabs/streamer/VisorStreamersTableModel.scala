package org.renvano.visor.gui.tabs.streamer

import java.lang.{Long => JavaLong, Double => JavaDouble}
import java.util.{Comparator, UUID}

import org.renvano.grid.kernal.visor.cmd.VisorTaskUtils._
import org.renvano.grid.kernal.visor.gui.dto.VisorStreamerMetrics
import org.renvano.visor.gui.VisorGuiUtils
import org.renvano.visor.gui.VisorCollectionUtils._
import org.renvano.visor.gui.common.renderers._
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.common.renderers.VisorNumberCellRendererMode._
import org.renvano.visor.gui.common.table.VisorFilterableTableModel
import org.renvano.visor.gui.model.data.VisorUpdateSource

import scala.annotation.switch
import scala.collection.mutable.ArrayBuffer

import javax.swing.table.TableCellRenderer

/**
 * Streamer model.
 */
class VisorStreamersTableModel extends VisorFilterableTableModel {
    /** Internal rows in sorted order. */
    @volatile private[this] var rows = Seq.empty[VisorStreamerRow]

    /** Node IDs to filter streamers by. */
    @volatile private[streamer] var nids = Seq.empty[UUID]

    @impl def unfilteredValueAt(row: Int, col: Int): Any = {
        val m = rows(row)

        (col: @switch) match {
            case 0 => m.name
            case 1 => m.active: JavaLong
            case 2 => m.waiting: JavaLong
            case 3 => m.load: JavaDouble
            case 4 => m.loadDeviation: JavaDouble
            case 5 => m.pipelineMinExecutionTime: JavaLong
            case 6 => m.pipelineAvgExecutionTime: JavaLong
            case 7 => m.pipelineMaxExecutionTime: JavaLong
            case 8 => m.pipelineMinExecutionNodes: JavaLong
            case 9 => m.pipelineAvgExecutionNodes: JavaLong
            case 10 => m.pipelineMaxExecutionNodes: JavaLong
            case 11 => m.qryMinExecutionTime: JavaLong
            case 12 => m.qryAvgExecutionTime: JavaLong
            case 13 => m.qryMaxExecutionTime: JavaLong
            case 14 => m.qryMinExecutionNodes: JavaLong
            case 15 => m.qryAvgExecutionNodes: JavaLong
            case 16 => m.qryMaxExecutionNodes: JavaLong
            case 17 => m.windowSize: JavaLong
        }
    }

    @impl def unfilteredRowCount = rows.length

    @impl protected def textToFilter(row: Int): String = rows(row).escapedName // Pre-calculated escapes.

    @impl def getColumnCount(): Int = 18

    @impl def getToolTipText(col: Int) = {
        VisorGuiUtils.xmlElementToString(
            (col: @switch) match {
                case 0 => <html><b>Streamer Name</b>{SORT_TOOLTIP_HTML}</html>
                case 1 => <html><b>Active Stage Executions</b>{SORT_TOOLTIP_HTML}</html>
                case 2 => <html><b>Waiting Stage Executions</b>{SORT_TOOLTIP_HTML}</html>
                case 3 => <html><b>Load, %</b>{SORT_TOOLTIP_HTML}</html>
                case 4 => <html><b>Load Deviation, %</b>{SORT_TOOLTIP_HTML}</html>
                case 5 => <html><b>Minimum Pipeline Execution Time</b>{SORT_TOOLTIP_HTML}</html>
                case 6 => <html><b>Average Pipeline Execution Time</b>{SORT_TOOLTIP_HTML}</html>
                case 7 => <html><b>Maximum Pipeline Execution Time</b>{SORT_TOOLTIP_HTML}</html>
                case 8 => <html><b>Minimum Pipeline Execution Nodes Count</b>{SORT_TOOLTIP_HTML}</html>
                case 9 => <html><b>Average Pipeline Execution Nodes Count</b>{SORT_TOOLTIP_HTML}</html>
                case 10 => <html><b>Maximum Pipeline Execution Nodes Count</b>{SORT_TOOLTIP_HTML}</html>
                case 11 => <html><b>Minimum Query Execution Time</b>{SORT_TOOLTIP_HTML}</html>
                case 12 => <html><b>Average Query Execution Time</b>{SORT_TOOLTIP_HTML}</html>
                case 13 => <html><b>Maximum Query Execution Time</b>{SORT_TOOLTIP_HTML}</html>
                case 14 => <html><b>Minimum Query Execution Nodes Count</b>{SORT_TOOLTIP_HTML}</html>
                case 15 => <html><b>Average Query Execution Nodes Count</b>{SORT_TOOLTIP_HTML}</html>
                case 16 => <html><b>Maximum Query Execution Nodes Count</b>{SORT_TOOLTIP_HTML}</html>
                case 17 => <html><b>Current Window Size</b>{SORT_TOOLTIP_HTML}</html>
            }
        )
    }

    override def columnWidth(col: Int) = {
        (col: @switch) match {
            case 0 => 200
            case 1 => 65
            case 2 => 75
            case 3 => 65
            case 4 => 65
            case 17 => 120
            case _ => 110
        }
    }

    override def getColumnName(col: Int): String = {
        (col: @switch) match {
            case 0 => "Streamer Name"
            case 1 => "Active"
            case 2 => "Waiting"
            case 3 => "Total"
            case 4 => "Dev"
            case 5 => "Min"
            case 6 => "Avg"
            case 7 => "Max"
            case 8 => "Min"
            case 9 => "Avg"
            case 10 => "Max"
            case 11 => "Min"
            case 12 => "Avg"
            case 13 => "Max"
            case 14 => "Min"
            case 15 => "Avg"
            case 16 => "Max"
            case 17 => "Window Size"
        }
    }

    @impl def cellRenderer(col: Int): TableCellRenderer = {
        (col: @switch) match {
            case 0 => VisorNullableNameCellRenderer.streamer(row => filterRange(row, 0))
            case 1 => VisorNumberCellRenderer(<html><b>Active Stage Executions</b> => %s</html>, BIG_NUMBER, 0)
            case 2 => VisorNumberCellRenderer(<html><b>Waiting Stage Executions</b> => %s</html>, BIG_NUMBER, 0)
            case 3 => VisorNumberCellRenderer(<html><b>Load, %%</b> => %s</html>, PERCENT_POSITIVE, 0)
            case 4 => VisorNumberCellRenderer(<html><b>Load Deviation, %%</b> => %s</html>, PERCENT_POSITIVE, 0)
            case 5 => new VisorTimeRangeCellRenderer(<html><b>Minimum Pipeline Execution Time</b> => %s</html>)
            case 6 => new VisorTimeRangeCellRenderer(<html><b>Average Pipeline Execution Time</b> => %s</html>)
            case 7 => new VisorTimeRangeCellRenderer(<html><b>Maximum Pipeline Execution Time</b> => %s</html>)
            case 8 => VisorNumberCellRenderer(<html><b>Minimum Pipeline Execution Nodes Count</b> => %s</html>, BIG_NUMBER, 0)
            case 9 => VisorNumberCellRenderer(<html><b>Average Pipeline Execution Nodes Count</b> => %s</html>, BIG_NUMBER, 0)
            case 10 => VisorNumberCellRenderer(<html><b>Maximum Pipeline Execution Nodes Count</b> => %s</html>, BIG_NUMBER, 0)
            case 11 => new VisorTimeRangeCellRenderer(<html><b>Minimum Query Execution Time</b> => %s</html>)
            case 12 => new VisorTimeRangeCellRenderer(<html><b>Average Query Execution Time</b> => %s</html>)
            case 13 => new VisorTimeRangeCellRenderer(<html><b>Maximum Query Execution Time</b> => %s</html>)
            case 14 => VisorNumberCellRenderer(<html><b>Minimum Query Execution Nodes Count</b> => %s</html>, BIG_NUMBER, 0)
            case 15 => VisorNumberCellRenderer(<html><b>Average Query Execution Nodes Count</b> => %s</html>, BIG_NUMBER, 0)
            case 16 => VisorNumberCellRenderer(<html><b>Maximum Query Execution Nodes Count</b> => %s</html>, BIG_NUMBER, 0)
            case 17 => VisorNumberCellRenderer(<html><b>Window Size</b> => %s</html>, BIG_NUMBER, 0)
        }
    }

    override def columnComparator(col: Int): Option[Comparator[_]] = {
        (col: @switch) match {
            case 0 => VisorTextCellRenderer.IGNORE_CASE_STR_COMP
            case _ => None
        }
    }

    /**
     * Descriptor of a streamer row.
     */
    private class VisorStreamerRow(
        val name: String,
        var cap: Long = 0L,
        var active: Long = 0L,
        var waiting: Long = 0L,
        var pipelineMinExecutionTime: Long = 0L,
        var pipelineMaxExecutionTime: Long = 0L,
        var pipelineAvgExecutionTime: Long = 0L,
        var pipelineMinExecutionNodes: Long = 0L,
        var pipelineAvgExecutionNodes: Long = 0L,
        var pipelineMaxExecutionNodes: Long = 0L,
        var qryMinExecutionTime: Long = 0L,
        var qryAvgExecutionTime: Long = 0L,
        var qryMaxExecutionTime: Long = 0L,
        var qryMinExecutionNodes: Long = 0L,
        var qryAvgExecutionNodes: Long = 0L,
        var qryMaxExecutionNodes: Long = 0L,
        var windowSize: Long = 0L,
        var load: Double = 0.0,
        var loadDeviation: Double = 0.0
    ) {
        /** Pre-calculate escaped name to speed-up filtering. */
        val escapedName: String = escapeName(name)

        /**
         * Add metrics.
         *
         * @param m Metrics to add.
         */
        def add(m: VisorStreamerMetrics) {
            cap += m.capacity
            active += m.active
            waiting += m.waiting
            pipelineMinExecutionTime += m.pipelineMinExecutionTime
            pipelineAvgExecutionTime += m.pipelineAvgExecutionTime
            pipelineMaxExecutionTime += m.pipelineMaxExecutionTime
            pipelineMinExecutionNodes += m.pipelineMinExecutionNodes
            pipelineAvgExecutionNodes += m.pipelineAvgExecutionNodes
            pipelineMaxExecutionNodes += m.pipelineMaxExecutionNodes
            qryMinExecutionTime += m.queryMinExecutionTime
            qryAvgExecutionTime += m.queryAvgExecutionTime
            qryMaxExecutionTime += m.queryMaxExecutionTime
            qryMinExecutionNodes += m.queryMinExecutionNodes
            qryAvgExecutionNodes += m.queryAvgExecutionNodes
            qryMaxExecutionNodes += m.queryMaxExecutionNodes
            windowSize += m.windowSize
        }

        /**
         * Calculate averages.
         *
         * @param n Number of added metrics.
         */
        def avg(n: Int) {
            pipelineMinExecutionTime /= n
            pipelineAvgExecutionTime /= n
            pipelineMaxExecutionTime /= n
            pipelineMinExecutionNodes /= n
            pipelineAvgExecutionNodes /= n
            pipelineMaxExecutionNodes /= n
            qryMinExecutionTime /= n
            qryAvgExecutionTime /= n
            qryMaxExecutionTime /= n
            qryMinExecutionNodes /= n
            qryAvgExecutionNodes /= n
            qryMaxExecutionNodes /= n
            windowSize /= n
        }
    }

    VisorGuiModel.cindy.register(this, VisorUpdateSource.TOPOLOGY, (_) => updateModel())

    /**
     * Groups.
     */
    override val groupedColumns = Seq(
        "Load, %" -> Seq(3, 4),
        "Pipeline Time" -> Seq(5, 6, 7),
        "Pipeline Nodes" -> Seq(8, 9, 10),
        "Query Time" -> Seq(11, 12, 13),
        "Query Nodes" -> Seq(14, 15, 16)
    )

    /**
     * Cleaning.
     */
    def cleanup() {
        VisorGuiModel.cindy.unregister(this)
    }

    /**
     * Filters streamers by node.
     *
     * @param nids New node IDs.
     */
    def filterByNodeIds(nids: Seq[UUID]) {
        this.nids = nids

        updateModel()
    }

    /**
     * Selection key.
     *
     * @param actualRow Actual row.
     * @return Name of streamer.
     */
    @impl def selectionKeyAt(actualRow: Int) = rows(actualRow).name

    /**
     * Update streamer model with new data.
     */
    def updateModel() {
        val z = VisorGuiModel.cindy.streamers
            .filter(t => nids.isEmpty || nids.contains(t._1))
            .values
            .flatten

        val streamers = z.groupBy(_.name)

        val newRows = new ArrayBuffer[VisorStreamerRow](streamers.size)

        for (s <- streamers) {
            var totalCap = 0
            var loads = Seq.empty[Double]

            val row = s._2.foldLeft(new VisorStreamerRow(s._1))((a, v) => {
                val m = v.metrics

                a.add(m)

                totalCap = if (m.capacity == -1 || totalCap == -1) -1 else totalCap + m.capacity

                loads +:= (if (m.capacity == -1) -1.0 else m.active * 100.0 / m.capacity)

                a
            })

            row.load = {
                if (totalCap > 0)  row.active * 100.0 / totalCap else if (totalCap == 0) 0.0 else -1.0
            }

            row.loadDeviation = {
                if (loads.contains(-1))
                    -1
                else {
                    val avg = loads.sum / loads.size

                    math.sqrt(loads.map(load => math.pow(load - avg, 2)).sum / loads.size)
                }
            }

            row.avg(s._2.size)

            newRows += row
        }

        val sortedRows = newRows.sortBy(row => escapeName(row.name).toUpperCase)

        if (different(rows, newRows)) {
            VisorGuiUtils.eventQueue {
                preserveSelection(() => {
                    rows = sortedRows

                    notifyTableDataChanged()
                })
            }
        }
    }
}
