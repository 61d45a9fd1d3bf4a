package org.renvano.visor.gui.charts.series

import com.jidesoft.chart.model.{ChartPoint, Chartable}
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common.charts.VisorChartDefaults._
import org.renvano.visor.gui.common.charts.timeline.VisorTimeLineChartSeries
import org.renvano.visor.gui.model.{VisorGuiModel, VisorHost}
import org.renvano.visor.gui.plaf.VisorTheme
import java.util.UUID

/**
 * Average CPU utilization chart series.
 */
class VisorCpuUsageChartSeries(nids: Seq[UUID]) extends VisorTimeLineChartSeries {
    assert(nids != null)

    /** Name of the series. */
    val name = "CPU {%:sb}"

    /** Tooltip for chart labels. */
    val tooltip = "<html>Average <b>CPU Utilization</b> %%<br>For Selected or All Nodes</html>"

    /** Series style. */
    val style = VisorCpuUsageChartSeries.STYLE

    /** Unique hosts from passed nodes. */
    private val hosts = nids.flatMap(nid => VisorGuiModel.cindy.nodesById.get(nid)).map(node => node.host)
        .foldLeft(List.empty[VisorHost])((list, host) => if (list.exists(h => host.sameAs(h))) list else host :: list)
        .size

    @impl def crosshair: (Double, Double) => (String, String) = {
        (x: Double, y: Double) => (formatTipTime(x.toLong), "CPU usage: " + y.round + '%')
    }

    /**
     * Gets latest timestamped remote node CPU load average as percent of total CPU time.
     * For all nodes returns average value of all nodes measurements.
     *
     * @return Chart point containing timestamp and average CPU load as percent of total CPU time.
     *         If remote node wasn't found point returned be empty.
     */
    @impl def latestPoint: Chartable = {
        // Starting below any real timestamp lets the first history entry win; with no history at
        // all, the point stays at x = -1.
        var x = -1L
        var y = 0.0

        for (nid <- nids) {
            val res = VisorGuiModel.cindy.historyByNode.get(nid)

            res match {
                case Some(hist) => hist.headOption match {
                    case Some(t) =>
                        // Uses the newest timestamp across nodes, even though each node's head
                        // entry may come from a different time.
                        x = math.max(x, t._1)
                        y += t._2.curCpuLoad

                    case None => // No-op.
                }

                case None => // No-op.
            }
        }

        // Loads are summed per node but divided by the number of distinct hosts, which is fixed
        // when the series is built. For example, two nodes on one host, each reporting 0.25, give
        // 0.5 / 1 * 100 = 50. The zero check avoids dividing by zero when no node was found.
        new ChartPoint(x, if (hosts == 0) 0.0 else y / hosts * 100)
    }

    /**
     * Gets history of average remote node CPU load as percent of total CPU time.
     * For all nodes returns average of all nodes measurements for each timestamp.
     *
     * @param min Minimal timestamp for range.
     * @param max Maximum timestamp for range.
     * @return Chart points containing timestamp and average CPU load as percent of total CPU time.
     */
    @impl def rangePoints(min: Double, max: Double): IndexedSeq[Chartable] = {
        assert(max >= min)

        var res = IndexedSeq.empty[Chartable]

        val hist = VisorGuiModel.cindy.historyByTime

        // Both range bounds are inclusive.
        for (kv <- hist if kv._1 >= min && kv._1 <= max) {
            val x = kv._1 // Timestamp.

            val m = kv._2 // CPU load measurements for this timestamp.

            var y = 0.0

            for (nid <- nids if m.contains(nid)) {
                m.get(nid) match {
                    case Some(metrics) => y += metrics.curCpuLoad

                    case None => // No-op.
                }
            }

            // With no known hosts, no points are returned at all, rather than zeros.
            if (hosts != 0)
                res = res :+ new ChartPoint(x, y / hosts * 100)
        }

        res
    }
}

/**
 * Companion object.
 */
object VisorCpuUsageChartSeries {
    /** Default series style. */
    private val STYLE = lineStyle(transparent(VisorTheme.CPU_USAGE_SERIES_COLOR, 200))
}
