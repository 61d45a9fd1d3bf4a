/*
 * Computes a heap chart value as the average, across distinct JVMs, of each JVM's largest per-node
 * figure from the subclass's heap. latestPoint does this over the latest metrics, and rangePoints
 * does it once per history timestamp, holding the history's mutex while reading.
 */
package org.renvano.visor.gui.charts.series

import java.util.UUID
import com.jidesoft.chart.model.ChartPoint
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.charts.timeline.VisorTimeLineChartSeries
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.model.data.VisorNodeMetrics
import com.jidesoft.chart.model.Chartable

/**
 * Shared Heap type line chart series.
 *
 * @param nids Node IDs.
 */
abstract class VisorHeapSeries(nids: Seq[UUID])
    extends VisorTimeLineChartSeries {
    assert(nids != null)

    /**
     * This series own heap.
     */
    protected def heap(nm: VisorNodeMetrics): Double

    /**
     * Nodes in one JVM share one heap, so they are grouped by host MACs and JVM pid; nodes without
     * the pid count one by one. The grouping is built once, at construction.
     */
    private[this] val nodesPerJvm = VisorGuiModel.cindy.nodesFor(nids).groupBy(n => Option(n.attributes.getOrElse("org.renvano.jvm.pid", null)) match {
        case Some(pid) => (n.attributes.getOrElse("org.renvano.macs", null), pid)
        case None => n
    }).values // Unique JVMs.

    /**
     * x becomes the newest timestamp among the grouped nodes' latest metrics. Example: two JVMs
     * whose largest node heaps are 100 and 300 give y = 200.
     */
    @impl def latestPoint: Chartable = {
        val last = VisorGuiModel.cindy.nodesLastMetrics

        var x: Long = 0
        var y: Double = 0
        var cnt = 0

        nodesPerJvm foreach (nodes => {
            var y0: Double = 0

            nodes foreach (node =>
                for ((t, m) <- last)
                    m.get(node.id) match {
                        case Some(nm) =>
                            x = math.max(x, t)
                            y0 = math.max(y0, heap(nm))
                        case None => // No-op.
                    })

            // A JVM with no matching metrics still counts, adding 0 to the sum.
            cnt += 1
            y += y0
        })

        // With no JVM groups, cnt is 0 and the point is (0, 0) rather than a division by zero.
        new ChartPoint(x, if (cnt > 0) y / cnt else 0)
    }

    @impl def rangePoints(min: Double, max: Double): IndexedSeq[Chartable] = {
        assert(max >= min)

        var seq = IndexedSeq.empty[Chartable]

        val hist = VisorGuiModel.cindy.nodesHistoryByTime

        // Filtering and reading happen under the history's mutex.
        hist.mutex.synchronized {
            // Both range ends are inclusive.
            hist filter (kv => kv._1 >= min && kv._1 <= max) foreach (kv => {
                val x = kv._1
                var y: Double = 0
                var cnt = 0
                val metrics = kv._2

                nodesPerJvm foreach (nodes => {
                    var y0: Double = 0

                    for (node <- nodes if metrics.contains(node.id))
                        metrics.get(node.id) match {
                            case Some(nm) => y0 = math.max(y0, heap(nm))
                            case None => // No-op.
                        }

                    // As in latestPoint, a JVM absent at this timestamp adds 0 but is still
                    // counted.
                    cnt += 1
                    y += y0
                })

                seq = seq :+ new ChartPoint(x, if (cnt > 0) y / cnt else 0)
            })
        }

        seq
    }
}
