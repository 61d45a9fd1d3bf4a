/*
 * Charts cache miss ratio as a whole percentage over time for a chosen set of nodes and cache
 * names. Each point sums misses, and hits plus misses, over every matching node and cache, then
 * divides misses times 100 by that sum. latestPoint reads the newest entry per node from the
 * by-node history, while rangePoints walks the by-time history under its mutex.
 */
package org.renvano.visor.gui.charts.series

import java.util.UUID
import com.jidesoft.chart.model.{ChartPoint, Chartable}
import com.jidesoft.chart.style.ChartStyle
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common.charts.VisorChartDefaults._
import org.renvano.visor.gui.common.charts.timeline.VisorTimeLineChartSeries
import org.renvano.visor.gui.model.VisorGuiModel.cindy._
import org.renvano.visor.gui.plaf.VisorTheme._

/**
 * Value series that represents history of cache miss ratio.
 *
 * @param nids Initial set of monitored node IDs.
 * @param caches Initial set of monitored cache names.
 */
class VisorCacheMissRatioChartSeries(
    private[this] val nids: Seq[UUID],
    private[this] val caches: Seq[String]
) extends VisorTimeLineChartSeries {
    assert(nids != null)

    val name = "Misses {%:sb}"

    val tooltip = "<html>Average Cache <b>Miss Ratio</b> %%<br>For Selected or All Caches</html>"

    val style: ChartStyle = VisorCacheMissRatioChartSeries.STYLE

    /**
     * The tip shows the formatted time and the ratio rounded to a whole percent.
     */
    @impl override def crosshair = (x: Double, y: Double) => {
        (formatTipTime(x.toLong), s"Miss ratio: ${y.round}%")
    }

    @impl def latestPoint: Chartable = {
        // Starts at -1 so the newest timestamp across nodes wins; if no node has history, the
        // point sits at time -1 with value 0.
        var time = -1L
        var misses = 0L
        var ops = 0L

        nids.foreach(nid =>
            cacheHistoryByNode.get(nid) match {
                case Some(hist) =>
                    hist.lastOption match {
                        case Some((timestamp, cacheSeq)) =>
                            // Only caches named in the monitored list count.
                            for (cache <- cacheSeq if caches.contains(cache.name)) {
                                misses += cache.misses
                                ops += cache.hits + cache.misses
                            }

                            time = math.max(time, timestamp)
                        case None => // No-op.
                    }
                case None => // No-op.
            })

        // Long division truncates: 3 misses of 10 ops gives 30, while 2 of 3 gives 66, not 67.
        new ChartPoint(time, if (ops == 0) 0 else misses * 100 / ops)
    }

    @impl def rangePoints(min: Double, max: Double): IndexedSeq[Chartable] = {
        assert(max >= min)

        var seq = IndexedSeq.empty[Chartable]

        val hist = cacheHistoryByTime

        hist.mutex.synchronized {
            hist.foreach {
                case (time, map) =>
                    // Both bounds are inclusive.
                    if (time >= min && time <= max) {
                        var misses = 0L
                        var ops = 0L
                        var cnt = 0

                        nids.foreach(nid =>
                            map.get(nid) match {
                                case Some(cs) =>
                                    for (cache <- cs if caches.contains(cache.name)) {
                                        misses += cache.misses
                                        ops += cache.hits + cache.misses

                                        cnt += 1
                                    }
                                case None => // No-op.
                        })

                        // A timestamp with matching caches but no operations plots 0; one with no
                        // matching cache is skipped, leaving a gap rather than a false zero.
                        if (ops > 0)
                            seq :+= new ChartPoint(time, misses * 100 / ops)
                        else if (cnt > 0)
                            seq :+= new ChartPoint(time, 0.0d)
                    }
            }
        }

        seq
    }
}

/**
 * Companion object.
 */
private object VisorCacheMissRatioChartSeries {
    /**
     * Built once and shared by every instance through style.
     */
    private val STYLE: ChartStyle = lineStyle(transparent(CACHE_MISS_RATIO_SERIES_COLOR, 200))
}
