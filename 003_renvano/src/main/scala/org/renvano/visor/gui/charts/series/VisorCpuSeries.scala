package org.renvano.visor.gui.charts.series

import java.util.UUID
import com.jidesoft.chart.model.{ChartPoint, Chartable}
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.charts.timeline.VisorTimeLineChartSeries
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.model.data.{VisorNode, VisorNodeMetrics}

/**
 * Base time line series showing CPU load of given nodes.
 */
abstract class VisorCpuSeries(
    nids: Seq[UUID]
) extends VisorTimeLineChartSeries {
    assert(nids != null)

    /** Nodes per host. */
    protected val nodesPerHost = VisorGuiModel.cindy.nodesFor(nids).groupBy(_.host).values

    /** Nodes per jvm. */
    protected def nodesPerJvm(nodes: Seq[VisorNode]) = nodes.groupBy(_.attributes.getOrElse("org.renvano.jvm.pid", "n/a")).values

    /** Number of hosts. */
    protected val hosts = nodesPerHost.size

    /** Get CPU load that go in series. */
    protected def cpuLoad(nm: VisorNodeMetrics): Double

    /**
     * Gets latest point to display on chart.
     */
    @impl def latestPoint: Chartable = {
        val last = VisorGuiModel.cindy.nodesLastMetrics

        var x = 0L
        var y = 0.0

        // Within one JVM only the highest node load counts; JVM loads on a host are summed, then
        // averaged over hosts. E.g. host A JVMs at 0.3 and 0.2, host B at 0.4: 0.9 * 100 / 2 =
        // 45%.
        for (nodes <- nodesPerHost; jvmNodes <- nodesPerJvm(nodes)) {
            var y0 = 0.0

            for (node <- jvmNodes; (t, metrics) <- last; m <- metrics.get(node.id)) {
                // x becomes the newest timestamp seen for these nodes, staying 0 if none reported.
                x = math.max(x, t)
                y0 = math.max(y0, cpuLoad(m))
            }

            y += y0
        }

        // With no hosts the point is 0 instead of a division by zero; totals above 100% are
        // capped.
        new ChartPoint(x, if (hosts > 0) math.min(100, y * 100 / hosts) else 0)
    }

    /**
     * Gets points to display on chart for given range.
     *
     * @param min Lower bound of range.
     * @param max Higher bound for range.
     */
    @impl def rangePoints(min: Double, max: Double) = {
        assert(max >= min)

        var seq = IndexedSeq.empty[Chartable]

        val hist = VisorGuiModel.cindy.nodesHistoryByTime

        // The history is filtered and iterated only while holding its mutex.
        hist.mutex.synchronized {
            for (kv <- hist.filter(kv => kv._1 >= min && kv._1 <= max)) {
                val x = kv._1
                var y = 0.0
                val metrics = kv._2

                for (nodes <- nodesPerHost; jvmNodes <- nodesPerJvm(nodes)) {
                    var y0 = 0.0

                    for (node <- jvmNodes if metrics.contains(node.id); m <- metrics.get(node.id)) {
                        y0 = math.max(y0, cpuLoad(m))
                    }

                    y += y0
                }

                seq :+= new ChartPoint(x, if (hosts > 0) math.min(100, y * 100 / hosts) else 0)
            }
        }

        seq
    }
}
