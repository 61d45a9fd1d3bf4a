package org.renvano.visor.gui.tabs.streamer

import org.renvano.grid.util.scala.impl
import java.util.UUID
import collection.mutable.ArrayBuffer
import org.renvano.visor.gui.common.renderers.{VisorStreamerNameCellRenderer, VisorTimeRangeCellRenderer, VisorNumberCellRendererMode, VisorNumberCellRenderer}
import javax.swing.table.TableCellRenderer
import org.renvano.visor.gui.model.data.VisorStreamerMetrics
import org.renvano.visor.gui.model.VisorGuiModel.cindy
import org.renvano.visor.gui.model.data.VisorUpdateSource._
import org.renvano.visor.gui.VisorGuiUtils
import org.renvano.visor.gui.common.table.VisorFilterableTableModel
import org.renvano.visor.gui.nodes.{VisorNodesSelectionEvent, VisorNodesSelectionListener}

/**
 * ====================================
 * Visor: GUI Tabs: Streamers: Table Model
 * ====================================
 */
class VisorStreamersTableModel extends VisorFilterableTableModel with VisorNodesSelectionListener {
    /**
     * Row descriptor.
     */
    private class VisorStreamerRow(
        val name: String,
        var capacity: Long = 0,
        var active: Long = 0,
        var waiting: Long = 0,
        var pipelineMinExecutionTime: Long = 0,
        var pipelineMaxExecutionTime: Long = 0,
        var pipelineAvgExecutionTime: Long = 0,
        var pipelineMinExecutionNodes: Long = 0,
        var pipelineAvgExecutionNodes: Long = 0,
        var pipelineMaxExecutionNodes: Long = 0,
        var queryMinExecutionTime: Long = 0,
        var queryAvgExecutionTime: Long = 0,
        var queryMaxExecutionTime: Long = 0,
        var queryMinExecutionNodes: Long = 0,
        var queryAvgExecutionNodes: Long = 0,
        var queryMaxExecutionNodes: Long = 0,
        var windowSize: Long = 0,
        var load: Double = 0.0,
        var loadDeviation: Double = 0.0) {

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

    /** Cached rows. */
    @volatile private[this] var rows = Seq.empty[VisorStreamerRow]

    /** Cached nids. */
    @volatile private[this] var nids = Seq.empty[UUID]

    /** Whether we show pipeline or query metrics. */
    private[this] var showPipelineMetrics = true

    // Initialize.
    updateModel()

    // Register listener.
    cindy.register(this, TOPOLOGY, (_) => updateModel())

    /**
     * Update model.
     */
    def updateModel() {
        // Model is updated or destroyed.
        if (sortableTable == null)
            return

        // Summary table.
        val streamers = cindy.streamers.filter(t => nids.isEmpty || nids.contains(t._1)).values.flatten.
            groupBy(_.name())

        val newRows = new ArrayBuffer[VisorStreamerRow](streamers.size)

        for (s <- streamers) {
            var totalCap = 0 // Allow negative.
            var loads = Seq.empty[Double]

            val row = s._2.foldLeft(new VisorStreamerRow(s._1))((a, streamer) => {
                val m = streamer.metrics()

                a.add(m)

                totalCap = if (m.capacity != -1 && totalCap != -1) totalCap + m.capacity else -1

                loads = (if (m.capacity != -1) m.active * 100d / m.capacity else -1d) +: loads

                a
            })

            row.load = if (totalCap > 0) row.active * 100d / totalCap else if (totalCap == 0) 0d else -1d

            // Standard deviation of loads, or -1 if any load is unknown.
            row.loadDeviation =
                if (loads.contains(-1))
                    -1d
                else {
                    val mean = loads.sum / loads.size
                    val variance = loads.map(load => math.pow(load - mean, 2)).sum / loads.size

                    math.sqrt(variance)
                }

            row.avg(s._2.size)

            newRows += row
        }

        // Update data in model and in UI thread (invoke later).
        if (rows.nonEmpty || newRows.nonEmpty) {
            VisorGuiUtils.eventQueue(() => compoundUpdate {
                preserveSelection {
                    rows = newRows

                    notifyTableDataChanged()
                }
            })
        }
    }

    /**
     * Name of currently shown metrics.
     */
    private[this] def metricsName = if (showPipelineMetrics) "Pipeline" else "Query"

    @impl def unfilteredValueAt(row: Int, col: Int): Any = {
        val m = rows(row)

        col match {
            case 0 => m.name
            case 1 => m.active
            case 2 => m.waiting
            case 3 => m.load
            case 4 => m.loadDeviation
            case 5 => if (showPipelineMetrics) m.pipelineMinExecutionTime else m.queryMinExecutionTime
            case 6 => if (showPipelineMetrics) m.pipelineAvgExecutionTime else m.queryAvgExecutionTime
            case 7 => if (showPipelineMetrics) m.pipelineMaxExecutionTime else m.queryMaxExecutionTime
            case 8 => if (showPipelineMetrics) m.pipelineMinExecutionNodes else m.queryMinExecutionNodes
            case 9 => if (showPipelineMetrics) m.pipelineAvgExecutionNodes else m.queryAvgExecutionNodes
            case 10 => if (showPipelineMetrics) m.pipelineMaxExecutionNodes else m.queryMaxExecutionNodes
            case 11 => m.windowSize
        }
    }

    @impl def unfilteredRowCount = rows.length

    @impl protected def textToFilter(row: Int) = rows(row).name

    @impl def getColumnCount() = 12

    @impl def getToolTipText(col: Int) = {
        val metricsLabel = metricsName

        col match {
            case 0 => "<html>" + "<b>Streamer Name</b>" + SORT_TOOLTIP
            case 1 => "<html>" + "<b>Active Stage Executions</b>" + SORT_TOOLTIP
            case 2 => "<html>" + "<b>Waiting Stage Executions</b>" + SORT_TOOLTIP
            case 3 => "<html>" + "<b>Load, %</b>" + SORT_TOOLTIP
            case 4 => "<html>" + "<b>Load Deviation, %</b>" + SORT_TOOLTIP
            case 5 => "<html><b>Minimum %s Execution Time</b>".format(metricsLabel) + SORT_TOOLTIP
            case 6 => "<html><b>Average %s Execution Time</b>".format(metricsLabel) + SORT_TOOLTIP
            case 7 => "<html><b>Maximum %s Execution Time</b>".format(metricsLabel) + SORT_TOOLTIP
            case 8 => "<html><b>Minimum %s Execution Nodes Count</b>".format(metricsLabel) + SORT_TOOLTIP
            case 9 => "<html><b>Average %s Execution Nodes Count</b>".format(metricsLabel) + SORT_TOOLTIP
            case 10 => "<html><b>Maximum %s Execution Nodes Count</b>".format(metricsLabel) + SORT_TOOLTIP
            case 11 => "<html>" + "<b>Current Window Size</b>" + SORT_TOOLTIP
        }
    }

    override def columnWidth(col: Int): Int = {
        col match {
            case 0 => 200
            case 1 | 2 | 3 => 85
            case 4 => 120
            case 11 => 150
            case _ => 110
        }
    }

    override def getColumnName(col: Int) =
        col match {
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
        val metricsLabel = metricsName

        col match {
            case 0 => new VisorStreamerNameCellRenderer((row: Int) => {
                val t = subStringIndex(row)

                t(0) -> filterLen
            })
            case 1 => VisorNumberCellRenderer(VisorGuiUtils.xmlElementToString(<html><b>Active Stage Executions</b> => %s</html>), VisorNumberCellRendererMode.BIG_NUMBER, 0)
            case 2 => VisorNumberCellRenderer(VisorGuiUtils.xmlElementToString(<html><b>Waiting Stage Executions</b> => %s</html>), VisorNumberCellRendererMode.BIG_NUMBER, 0)
            case 3 => VisorNumberCellRenderer(VisorGuiUtils.xmlElementToString(<html><b>Load, %%</b> => %s</html>), VisorNumberCellRendererMode.PERCENT_POSITIVE, 0)
            case 4 => VisorNumberCellRenderer(VisorGuiUtils.xmlElementToString(<html><b>Load Deviation, %%</b> => %s</html>), VisorNumberCellRendererMode.PERCENT_POSITIVE, 0)
            case 5 => new VisorTimeRangeCellRenderer("<b>Minimum %s Execution Time</b> ".format(metricsLabel) + "&#10159;" + " ")
            case 6 => new VisorTimeRangeCellRenderer("<b>Average %s Execution Time</b> ".format(metricsLabel) + "&#10159;" + " ")
            case 7 => new VisorTimeRangeCellRenderer("<b>Maximum %s Execution Time</b> ".format(metricsLabel) + "&#10159;" + " ")
            case 8 => VisorNumberCellRenderer(VisorGuiUtils.xmlElementToString(<html><b>Minimum {metricsLabel} Execution Nodes Count</b> => %s</html>), VisorNumberCellRendererMode.BIG_NUMBER, 0)
            case 9 => VisorNumberCellRenderer(VisorGuiUtils.xmlElementToString(<html><b>Average {metricsLabel} Execution Nodes Count</b> => %s</html>), VisorNumberCellRendererMode.BIG_NUMBER, 0)
            case 10 => VisorNumberCellRenderer(VisorGuiUtils.xmlElementToString(<html><b>Maximum {metricsLabel} Execution Nodes Count</b> => %s</html>), VisorNumberCellRendererMode.BIG_NUMBER, 0)
            case 11 => VisorNumberCellRenderer(VisorGuiUtils.xmlElementToString(<html><b>Window Size</b> => %s</html>), VisorNumberCellRendererMode.BIG_NUMBER, 0)
        }
    }

    /**
     * Cleanup all resources and observers.
     */
    def cleanup() {
        cindy.unregister(this)
    }

    @impl def onNodesSelectionChange(e: VisorNodesSelectionEvent) {
        nids = e.nodeIds

        updateModel()
    }

    /**
     * Toggles showing pipeline or query metrics.
     */
    def toggleMetrics() {
        showPipelineMetrics = !showPipelineMetrics

        // Save selection.
        val sel = rememberSelection()

        // Process specific columns renderers.
        for (col <- 5 to 10)
            sortableTable.getColumnModel.getColumn(col).setCellRenderer(cellRenderer(col))

        // Send notification to repaint the table.
        notifyTableDataChanged()

        // Restore selection.
        restoreSelection(sel)
    }

    override def selectionKeyAt(actualRow: Int): String = {
        val row = rows(actualRow)

        row.name
    }
}
