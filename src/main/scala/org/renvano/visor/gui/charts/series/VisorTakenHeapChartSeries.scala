/*
 * Plots average heap utilization, as a percent, over a chosen set of nodes on a timeline chart.
 * The newest point comes from each node's own history, and points in a time window come from the
 * snapshots keyed by time. Each point is the mean of used/maximum heap across the nodes that have
 * a sample, times 100.
 */
package org.renvano.visor.gui.charts.series

import org.renvano.visor.gui.common.charts.VisorChartDefaults._
import org.renvano.visor.gui.plaf.VisorTheme._
import org.renvano.visor.gui.model.VisorGuiModel.cindy._
import org.renvano.visor.gui.VisorGuiUtils._
import com.jidesoft.chart.model._
import org.renvano.visor.gui.common.charts.timeline.VisorTimeLineChartSeries
import org.renvano.grid.util.scala.impl
import java.util.UUID
import com.jidesoft.chart.style.ChartStyle

/**
 * Taken heap series.
 *
 * @param nids Node IDs to get series for.
 */
class VisorTakenHeapChartSeries(nids: Seq[UUID]) extends VisorTimeLineChartSeries {
    assert(nids != null)

    val name = "Heap {%:sb}"

    val tooltip = "<html>Average <b>Heap Utilization</b> %%<br>For Selected or All Nodes</html>"

    val style: ChartStyle = VisorTakenHeapChartSeries.STYLE

    /**
     * The crosshair tip pairs the formatted time with the rounded percent, so y = 42.6 shows "Heap
     * usage: 43%".
     */
    @impl def crosshair() = (x: Double, y: Double) => {
        (formatTipTime(x.toLong), "Heap usage: " + y.round + '%')
    }

    @impl def latestPoint: Chartable = {
        // If no node has history, time stays -1 and the value is 0.
        var time = -1L
        var heap = .0
        var cnt = 0

        nids foreach (nid =>
            historyByNode.get(nid) match {
                case Some(hist) =>
                    hist.headOption match {
                        case Some(t) =>
                            // The point takes the newest time seen among the nodes' first entries.
                            time = math.max(time, t._1)

                            val usdMem: Double = t._2.heapMemoryUsed
                            val maxMem: Double = t._2.heapMemoryMaximum

                            heap += usdMem / maxMem
                            cnt += 1
                        case None => ()
                    }
                case None => ()
            })

        // For example, nodes at 0.5 and 0.7 sum to 1.2, and 1.2 / 2 * 100 gives 60.
        new ChartPoint(time, if (cnt == 0) 0.0 else heap / cnt * 100)
    }

    @impl def rangePoints(min: Double, max: Double): IndexedSeq[Chartable] = {
        assert(max >= min)

        var seq = IndexedSeq.empty[Chartable]

        // Both bounds are inclusive.
        for ((time, metrics) <- historyByTime if time >= min && time <= max) {
            var heap = .0
            var cnt = 0

            for (nid <- nids if metrics.contains(nid))
                metrics.get(nid) match {
                    case Some(nm) =>
                        val usdMem: Double = nm.heapMemoryUsed
                        val maxMem: Double = nm.heapMemoryMaximum

                        heap += usdMem / maxMem

                        cnt += 1
                    case None => ()
                }

            // Timestamps with no sample from a selected node are skipped rather than plotted as 0.
            if (cnt > 0)
                seq :+= new ChartPoint(time, heap / cnt * 100)
        }

        seq
    }
}

/**
 * Companion object.
 */
private object VisorTakenHeapChartSeries {
    /**
     * One style instance is shared by every series of this kind.
     */
    private final val STYLE = lineStyle(transparent(TAKEN_HEAP_SERIES_COLOR, 100))
}
