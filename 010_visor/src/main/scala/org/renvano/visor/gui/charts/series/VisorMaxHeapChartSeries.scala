/*
 * Supplies a timeline chart series plotting the average maximum heap across the nodes in `nids`,
 * reading metrics history from `VisorGuiModel.cindy`. `latestPoint` averages each node's first
 * per-node history entry, while `rangePoints` averages per timestamp from the time-keyed history.
 * The crosshair formats the hovered point as a time and a heap size.
 */
package org.renvano.visor.gui.charts.series

import org.renvano.grid.util.scala.impl

import com.jidesoft.chart.model._
import com.jidesoft.chart.style._
import java.util.UUID

import org.renvano.visor.gui.VisorFormat
import org.renvano.visor.gui.common.charts.VisorChartDefaults._
import org.renvano.visor.gui.common.charts.timeline.VisorTimeLineChartSeries
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.plaf.VisorTheme

/**
 * ==Overview==
 * GUI timeline chart series for `Avg. Max Heap` metric.
 */
class VisorMaxHeapChartSeries(nids: Seq[UUID]) extends VisorTimeLineChartSeries {
    assert(nids != null)

    @impl val name = "Max Heap {MB:sb}"

    @impl val tooltip = "<html>" +
        "Average <b>Maximum Heap</b> Size<br>" +
        "For Selected or All Nodes" +
    "</html>"

    @impl val style = VisorMaxHeapChartSeries.STYLE

    /**
     * The y value is rounded to a whole number before it is passed to `kbMbGb`.
     */
    @impl def crosshair = (x: Double, y: Double) => {
        formatTipTime(x.toLong) -> ("Heap max: " + VisorFormat.kbMbGb(y.round))
    }

    @impl def latestPoint: Chartable = {
        var time = 0L

        var heap = 0.0

        var cnt = 0

        nids.foreach(nid =>
            VisorGuiModel.cindy.historyByNode.get(nid) match {
                case Some(hist) =>
                    hist.headOption match {
                        case Some(t) =>
                            // The point takes the largest timestamp among the nodes' first
                            // entries, even when those timestamps differ.
                            time = math.max(time, t._1)

                            heap += t._2.heapMemoryMaximum

                            cnt += 1
                        case None => // No-op.
                    }
                case None => // No-op.
            }
        )

        // If no node has history, `cnt` stays 0 and the point is (0, 0), so there is no division
        // by zero; otherwise, for example, heaps of 512 and 1024 average to 768.
        new ChartPoint(time, if (cnt == 0) 0 else heap / cnt)
    }

    @impl def rangePoints(min: Double, max: Double): IndexedSeq[Chartable] = {
        assert(max >= min)

        var seq = IndexedSeq.empty[Chartable]

        val hist = VisorGuiModel.cindy.historyByTime

        // Both bounds are inclusive.
        for ((time, metricsMap) <- hist if time >= min && time <= max) {
            var heap = 0.0

            var cnt = 0

            for (nid <- nids if metricsMap.contains(nid)) {
                metricsMap.get(nid) match {
                    case Some(m) =>
                        heap += m.heapMemoryMaximum

                        cnt += 1
                    case None => // No-op.
                }
            }

            // A timestamp where none of the selected nodes reported is skipped, not plotted as
            // zero.
            if (cnt > 0)
                seq :+= new ChartPoint(time, heap / cnt)
        }

        seq
    }
}

/**
 * Companion object.
 */
object VisorMaxHeapChartSeries {
    /**
     * Series style.
     */
    private final val STYLE = lineStyle(VisorTheme.MAX_HEAP_SERIES_COLOR)
}
