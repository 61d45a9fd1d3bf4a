package org.renvano.visor.gui.tabs.streamer

import java.util.UUID
import javax.swing.table.TableCellRenderer

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.renderers._
import org.renvano.visor.gui.common.table.VisorFilterableTableModel
import org.renvano.visor.gui.model.data.{VisorStreamerMetrics, VisorUpdateSource}
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.nodes.{VisorNodesSelectionListener, VisorNodesSelectionEvent}
import org.renvano.visor.gui.VisorGuiUtils
import org.renvano.visor.gui.VisorGuiUtils._

/**
 * Streamer table model implementation.
 */
class VisorStreamersTableModel extends VisorFilterableTableModel with VisorNodesSelectionListener {
    /** Internal data. */
    @volatile private[this] var rows = Seq.empty[Row]

    /** Current nodes. */
    @volatile private[this] var nids = Seq.empty[UUID]

    /** Whether to use pipeline metrics. */
    private[this] var showPipelineMetrics = true

    // Register listener for global model.
    VisorGuiModel.cindy.register(this, VisorUpdateSource.TOPOLOGY, _ => onGuiModelUpdate())

    onGuiModelUpdate()

    private class Row(
        val name: String,
        var capacity: Long = 0L,
        var active: Long = 0L,
        var waiting: Long = 0L,
        var pipelineMinExecutionTime: Long = 0L,
        var pipelineMaxExecutionTime: Long = 0L,
        var pipelineAvgExecutionTime: Long = 0L,
        var pipelineMinExecutionNodes: Long = 0L,
        var pipelineAvgExecutionNodes: Long = 0L,
        var pipelineMaxExecutionNodes: Long = 0L,
        var queryMinExecutionTime: Long = 0L,
        var queryAvgExecutionTime: Long = 0L,
        var queryMaxExecutionTime: Long = 0L,
        var queryMinExecutionNodes: Long = 0L,
        var queryAvgExecutionNodes: Long = 0L,
        var queryMaxExecutionNodes: Long = 0L,
        var windowSize: Long = 0L,
        var load: Double = 0d,
        var loadDeviation: Double = 0d
    ) {
        def add(m: VisorStreamerMetrics): Unit = {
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

        def avg(n: Int): Unit = {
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

    /**
     * Rebuilds rows from current streamers data of selected nodes.
     */
    private[this] def onGuiModelUpdate(): Unit = {
        val tbl = sortableTable
        val lsnr = dynamicListener

        if (tbl != null && lsnr != null) {
            val streamers = VisorGuiModel.cindy.streamers.filter(t => nids.isEmpty || nids.contains(t._1)).values.flatten.groupBy(_.name)

            val newRows = new collection.mutable.ArrayBuffer[Row](streamers.size)

            streamers.foreach(s => {
                var totalCap = 0
                var loads = Seq.empty[Double]

                val row = s._2.foldLeft(new Row(s._1))((a, st) => {
                    val m = st.metrics

                    a.add(m)

                    totalCap = if (m.capacity != -1 && totalCap != -1) totalCap + m.capacity else -1

                    loads +:= (if (m.capacity != -1) m.active * 100d / m.capacity.toDouble else -1d)

                    a
                })

                row.load = if (totalCap > 0) row.active * 100d / totalCap else if (totalCap == 0) 0d else -1d

                row.loadDeviation = if (loads.contains(-1d))
                    -1d
                else {
                    val avg = loads.sum / loads.size

                    math.sqrt(loads.map(l => math.pow(l - avg, 2d)).sum / loads.size)
                }

                row.avg(s._2.size)

                newRows += row
            })

            if (rows.nonEmpty || newRows.nonEmpty) {
                VisorGuiUtils.eventQueue {
                    lsnr.updating()

                    try {
                        val sel = rememberSelection()

                        rows = newRows

                        notifyTableDataChanged()

                        restoreSelection(sel)
                    }
                    finally {
                        lsnr.updated(changed = true)
                    }
                }
            }
        }
    }

    /**
     * @param row Row index in model.
     * @return Underlying data value depending on current mode.
     */
    @impl override def unfilteredValueAt(row: Int, col: Int): Any = {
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

    /**
     * @return Number of rows in model.
     */
    @impl override def unfilteredRowCount: Int = rows.length

    /**
     * Gets text used to filter rows.
     *
     * @param row Row in model.
     * @return Text to filter by.
     */
    @impl override protected def textToFilter(row: Int): String = rows(row).name

    /**
     * @return Number of columns in model.
     */
    @impl def getColumnCount(): Int = 12

    /**
     * @return Metrics name.
     */
    private[this] def metricsName: String = {
        if (showPipelineMetrics) "Pipeline" else "Query"
    }

    /**
     * @param col Column index in model.
     * @return Column tooltip.
     */
    @impl def getToolTipText(col: Int): String = {
        val s = metricsName

        col match {
            case 0 => "<html><b>Streamer Name</b>" + SORT_TOOLTIP
            case 1 => "<html><b>Active Stage Executions</b>" + SORT_TOOLTIP
            case 2 => "<html><b>Waiting Stage Executions</b>" + SORT_TOOLTIP
            case 3 => "<html><b>Load, %</b>" + SORT_TOOLTIP
            case 4 => "<html><b>Load Deviation, %</b>" + SORT_TOOLTIP
            case 5 => "<html><b>Minimum %s Execution Time</b>".format(s) + SORT_TOOLTIP
            case 6 => "<html><b>Average %s Execution Time</b>".format(s) + SORT_TOOLTIP
            case 7 => "<html><b>Maximum %s Execution Time</b>".format(s) + SORT_TOOLTIP
            case 8 => "<html><b>Minimum %s Execution Nodes Count</b>".format(s) + SORT_TOOLTIP
            case 9 => "<html><b>Average %s Execution Nodes Count</b>".format(s) + SORT_TOOLTIP
            case 10 => "<html><b>Maximum %s Execution Nodes Count</b>".format(s) + SORT_TOOLTIP
            case 11 => "<html><b>Current Window Size</b>" + SORT_TOOLTIP
        }
    }

    /**
     * @param col Column index in model.
     * @return Column width hint.
     */
    override def columnWidth(col: Int): Int = {
        col match {
            case 0 => 200
            case 1 => 85
            case 2 => 85
            case 3 => 85
            case 4 => 120
            case 11 => 150

            case _ => 110
        }
    }

    /**
     * @param col Column index in model.
     * @return Column name.
     */
    override def getColumnName(col: Int): String = {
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
    }

    /**
     * @param col Column index in model.
     * @return Cell renderer for given column.
     */
    @impl def cellRenderer(col: Int): TableCellRenderer = {
        val s = metricsName

        col match {
            case 0 => new VisorStreamerNameCellRenderer(row => {
                val s = subStringIndex(row)

                (s(0), filterLen)
            })
            case 1 => VisorNumberCellRenderer(<html><b>Active Stage Executions</b> => %s</html>,
                VisorNumberCellRendererMode.BIG_NUMBER, 0)
            case 2 => VisorNumberCellRenderer(<html><b>Waiting Stage Executions</b> => %s</html>,
                VisorNumberCellRendererMode.BIG_NUMBER, 0)
            case 3 => VisorNumberCellRenderer(<html><b>Load, %%</b> => %s</html>,
                VisorNumberCellRendererMode.PERCENT_POSITIVE, 0)
            case 4 => VisorNumberCellRenderer(<html><b>Load Deviation, %%</b> => %s</html>,
                VisorNumberCellRendererMode.PERCENT_POSITIVE, 0)
            case 5 => new VisorTimeRangeCellRenderer("<b>Minimum %s Execution Time</b> ".format(s) + "&#10159;" + " ")
            case 6 => new VisorTimeRangeCellRenderer("<b>Average %s Execution Time</b> ".format(s) + "&#10159;" + " ")
            case 7 => new VisorTimeRangeCellRenderer("<b>Maximum %s Execution Time</b> ".format(s) + "&#10159;" + " ")
            case 8 => VisorNumberCellRenderer(<html><b>Minimum {s} Execution Nodes Count</b> => %s</html>,
                VisorNumberCellRendererMode.BIG_NUMBER, 0)
            case 9 => VisorNumberCellRenderer(<html><b>Average {s} Execution Nodes Count</b> => %s</html>,
                VisorNumberCellRendererMode.BIG_NUMBER, 0)
            case 10 => VisorNumberCellRenderer(<html><b>Maximum {s} Execution Nodes Count</b> => %s</html>,
                VisorNumberCellRendererMode.BIG_NUMBER, 0)
            case 11 => VisorNumberCellRenderer(<html><b>Window Size</b> => %s</html>,
                VisorNumberCellRendererMode.BIG_NUMBER, 0)
        }
    }

    /**
     * Removes all listeners.
     */
    @impl def removeListeners() {
        VisorGuiModel.cindy.unregister(this)
    }

    /**
     * Updates node filter from the selection event and refreshes data.
     */
    @impl def onChange(e: VisorNodesSelectionEvent) {
        nids = e.nodeIds

        onGuiModelUpdate()
    }

    /**
     * Toggles Metrics type between `Pipeline` and `Query`.
     */
    def toggleMetrics() {
        showPipelineMetrics = !showPipelineMetrics

        val sel = rememberSelection()

        // Refresh renderers when we toggle column.
        5.to(10).foreach(col => sortableTable.getColumnModel.getColumn(col).setCellRenderer(cellRenderer(col)))

        notifyTableDataChanged()

        restoreSelection(sel)
    }

    /**
     * @param row Row index in model.
     * @return Unique row object ID.
     */
    override def selectionKeyAt(row: Int): String = rows(row).name
}
