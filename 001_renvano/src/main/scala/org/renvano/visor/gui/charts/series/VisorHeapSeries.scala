/*
 * Charts the mean heap value across the given nodes, grouped by their JVM process ID. Within each
 * group, the largest value that a subclass's heap selects is kept, and each point is the mean of
 * those per-group maxima. latestPoint reads the latest metrics snapshot, and rangePoints walks the
 * time-keyed history. Groups are formed once at construction, so nodes not known then never
 * appear.
 */
package org.renvano.visor.gui.charts.series

import java.util.UUID

import com.jidesoft.chart.model.ChartPoint
import com.jidesoft.chart.model.Chartable
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.charts.timeline.VisorTimeLineChartSeries
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.model.data.{VisorNodeMetrics, VisorNode}

/**
 * Live chart series for average heap from model history.
 *
 * @param nids Nodes IDs to take data from.
 */
abstract class VisorHeapSeries(nids: Seq[UUID]) extends VisorTimeLineChartSeries {
    assert(nids != null)

    /**
     * Selects heap from node metrics.
     *
     * @param nm Node metrics.
     */
    protected def heap(nm: VisorNodeMetrics): Double

    // Aggregate nodes by common JVM on each host.
    private[this] val nodesPerJvm = VisorGuiModel.cindy.nodesFor(nids).groupBy(n => Option(n.attributes.getOrElse(
        "org.renvano.jvm.pid", null)) match {
        case Some(pid) => (n.attributes.getOrElse("org.renvano.macs", null), pid)
        case None => n
    }).values

    /**
     * @return Latest point.
     */
    @impl def latestPoint: Chartable = {
        val last = VisorGuiModel.cindy.nodesLastMetrics

        var x = 0L
        var y = 0.0
        var cnt = 0

        nodesPerJvm foreach (nodes => {
            var y0 = 0.0

            nodes foreach ((node: VisorNode) => {
                // x ends as the newest timestamp holding metrics for any grouped node.
                for ((t, metrics) <- last; nm <- metrics.get(node.id)) {
                    x = math.max(x, t)

                    y0 = math.max(y0, heap(nm))
                }
            })

            // Every group counts, even one without metrics, adding 0. For example, groups with
            // maxima 100, 300 and none give 400 / 3.
            cnt += 1

            y += y0
        })

        // If there are no groups or no metrics, the point falls back to (0, 0.0).
        new ChartPoint(x, if (cnt > 0) y / cnt else 0.0)
    }

    /**
     * Gets ranged data.
     *
     * @param min Minimum value on the range.
     * @param max Maximum value on the range.
     */
    @impl def rangePoints(min: Double, max: Double): IndexedSeq[Chartable] = {
        assert(max >= min)

        var seq = IndexedSeq.empty[Chartable]

        val hist = VisorGuiModel.cindy.nodesHistoryByTime

        // Both bounds are inclusive, and each history entry yields one point.
        for (kv <- hist if kv._1 >= min && kv._1 <= max) {
            val x = kv._1
            var y = 0.0
            var cnt = 0

            val metrics: Map[UUID, VisorNodeMetrics] = kv._2

            nodesPerJvm foreach (nodes => {
                var y0 = 0.0

                for (node <- nodes if metrics.contains(node.id); nm <- metrics.get(node.id))
                    y0 = math.max(y0, heap(nm))

                cnt += 1

                y += y0
            })

            seq :+= new ChartPoint(x, if (cnt > 0) y / cnt else 0.0)
        }

        seq
    }
}
