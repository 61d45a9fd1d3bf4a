/*
 * Builds a time-line chart series of cache hit ratio, as a whole-number percent, over a chosen set
 * of node IDs and cache names. latestPoint reads each node's newest entry from the model's
 * per-node cache history, while rangePoints walks the per-time history and emits one point per
 * timestamp in range. Both sum hits and hits plus misses over all matching caches before dividing,
 * so busier caches weigh more than idle ones.
 */
package org.renvano.visor.gui.charts.series

import com.jidesoft.chart.model.{ChartPoint, Chartable}
import com.jidesoft.chart.style.ChartStyle
import java.util.UUID
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common.charts.VisorChartDefaults._
import org.renvano.visor.gui.common.charts.timeline.VisorTimeLineChartSeries
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.plaf.VisorTheme.CACHE_HIT_RATIO_SERIES_COLOR

/**
 * Cache hit ratio chart series.
 */
class VisorCacheHitRatioChartSeries(
    nids: Seq[UUID],
    caches: Seq[String]) extends VisorTimeLineChartSeries {
    assert(nids != null)

    val name = "Hits {%:sb}"

    val tooltip = "<html>Average Cache <b>Hit Ratio</b> %%<br>For Selected or All Caches</html>"

    val style = VisorCacheHitRatioChartSeries.STYLE

    @impl def crosshair = (x: Double, y: Double) =>
        (formatTipTime(x.longValue()), "Hit ratio: " + y.round + "%")

    @impl def latestPoint: Chartable = {
        // If no node has any history, time stays -1, so the point lands at -1 with ratio 0.
        var time = -1L

        var hits = 0L
        var ops = 0L

        for (nid <- nids)
            VisorGuiModel.cindy.cacheHistoryByNode.get(nid) match {
                case Some(hist) =>
                    hist.lastOption match {
                        case Some((timestamp, cacheSeq)) =>
                            for (cache <- cacheSeq if caches.contains(cache.name)) {
                                hits += cache.hits
                                ops += cache.hits + cache.misses
                            }

                            // The point takes the newest timestamp seen across nodes, even when
                            // nodes last reported at different times.
                            time = math.max(time, timestamp)

                        case _ =>
                    }

                case _ =>
            }

        // Long division truncates: 2 hits out of 3 ops gives 200 / 3 = 66, and zero ops yields 0
        // rather than a division by zero.
        new ChartPoint(time, if (ops == 0) 0 else hits * 100 / ops)
    }

    @impl def rangePoints(min: Double, max: Double): IndexedSeq[Chartable] = {
        assert(max >= min)

        var seq = IndexedSeq.empty[Chartable]

        val hist = VisorGuiModel.cindy.cacheHistoryByTime

        // The whole walk runs while holding hist.mutex, so it is serialized with other code
        // synchronizing on that object.
        hist.mutex.synchronized {
            for (t <- hist) {
                val time = t._1

                if (time >= min && time <= max) {
                    val map = t._2

                    var hits = 0L
                    var ops = 0L

                    var cnt = 0

                    for (nid <- nids) {
                        map.get(nid) match {
                            case Some(buf) =>
                                for (cache <- buf if caches.contains(cache.name)) {
                                    hits += cache.hits
                                    ops += cache.hits + cache.misses

                                    cnt += 1
                                }
                            case _ =>
                        }
                    }

                    // A timestamp with matching caches but no operations still plots 0, while one
                    // with no matching cache is skipped, leaving a gap.
                    if (ops > 0)
                        seq = seq :+ new ChartPoint(time, hits * 100 / ops)
                    else if (cnt > 0)
                        seq = seq :+ new ChartPoint(time, 0)
                }
            }
        }

        seq
    }
}

/**
 * Companion object.
 */
private object VisorCacheHitRatioChartSeries {
    /** Series style. */
    private val STYLE = lineStyle(transparent(CACHE_HIT_RATIO_SERIES_COLOR, 200))
}
