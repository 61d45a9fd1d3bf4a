/*
 * Supplies a timeline chart series that averages the max job execution time over the given nodes,
 * using the shared history in VisorGuiModel.cindy. latestPoint reads the first entry of each
 * node's by-node history, while rangePoints walks the by-time history and builds one point per
 * timestamp within the range. Both divide the sum only by the number of nodes that had data, so
 * nodes without metrics do not pull the average toward zero.
 */
package org.renvano.visor.gui.charts.series

import java.util.UUID
import com.jidesoft.chart.model.{Chartable, ChartPoint}
import com.jidesoft.chart.style.ChartStyle
import org.renvano.visor.gui._
import org.renvano.visor.gui.common.charts.VisorChartDefaults._
import org.renvano.visor.gui.common.charts.timeline._
import org.renvano.visor.gui.plaf._
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.model.VisorNodeMetrics

/**
 * Average max job execution time for given nodes.
 *
 * @param nids Node IDs to average over.
 */
class VisorJobMaxExecutionTime(
    nids: Seq[UUID]
) extends VisorTimeLineChartSeries {
    assert(nids != null)

    val name = "Max Exec {ms:sb}"
    val tooltip = "<html>Average <b>Max Job Execution Time</b><br>For Selected or All Nodes</html>"
    val style = VisorJobMaxExecutionTime.STYLE

    /**
     * Formats the x value as a tooltip time and rounds y to whole milliseconds.
     */
    @impl def crosshair =
        (x: Double, y: Double) =>
            (formatTipTime(x.toLong), "Max exec: " + y.round + " ms")

    @impl def latestPoint: Chartable = {
        // Starting at -1 lets math.max keep the largest timestamp among the nodes' first entries;
        // with no data at all the point is (-1, 0.0).
        var time = -1L
        var maxExecTime = 0.0
        var cnt = 0

        for (nid <- nids)
            VisorGuiModel.cindy.historyByNode.get(nid) match {
                case Some(hist) => hist.headOption match {
                    case Some(t) =>
                        time = math.max(time, t._1)
                        maxExecTime = maxExecTime + t._2.maxJobExecuteTime

                        cnt += 1
                    case None => // No history yet for this node.
                }
                case None => // Just ignore.
            }

        // The cnt check avoids dividing by zero; for example, values of 40 and 60 ms on two nodes
        // give 50.
        new ChartPoint(time, if (cnt == 0) 0.0 else maxExecTime / cnt)
    }

    @impl def rangePoints(min: Double, max: Double): IndexedSeq[Chartable] = {
        assert(max >= min)

        var seq = IndexedSeq.empty[Chartable]

        for ((time, metricsMap) <- VisorGuiModel.cindy.historyByTime
            if time >= min && time <= max) {
            var maxExecTime = 0.0
            var cnt = 0

            for (nid <- nids if metricsMap.contains(nid)) {
                metricsMap.get(nid) match {
                    case Some(m) =>
                        maxExecTime += m.maxJobExecuteTime

                        cnt += 1
                    case None => // No history yet for this node.
                }
            }

            // Timestamps where none of the given nodes has metrics are left out rather than
            // plotted as zero.
            if (cnt > 0)
                seq :+= new ChartPoint(time, maxExecTime / cnt)
        }

        seq
    }
}

/**
 * Static companion object.
 */
object VisorJobMaxExecutionTime {
    /** Default style. */
    private val STYLE = lineStyle(VisorGuiUtils.transparent(VisorTheme.JOB_MAX_EXECUTION_TIME_SERIES_COLOR, 200))
}
