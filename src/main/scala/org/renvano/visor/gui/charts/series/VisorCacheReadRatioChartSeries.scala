/*
 * Charts the cache read ratio, meaning reads as a percentage of reads plus writes, for a chosen
 * set of node IDs and cache names on a time-line chart. latestPoint takes each node's newest
 * history entry. rangePoints walks the time-keyed history under its mutex. Both sum counters only
 * for caches whose name is in caches, and both compute a truncated integer percentage.
 */
package org.renvano.visor.gui.charts.series

import java.util.UUID

import com.jidesoft.chart.model.ChartPoint
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.charts.VisorChartDefaults
import org.renvano.visor.gui.common.charts.timeline.VisorTimeLineChartSeries
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.plaf.VisorTheme
import org.renvano.visor.gui.VisorGuiUtils

/**
 * Visor series implementation for cache read ratio.
 */
object VisorCacheReadRatioChartSeries {
    private val STYLE =
        VisorChartDefaults.lineStyle(VisorGuiUtils.transparent(VisorTheme.CACHE_READ_RATIO_SERIES_COLOR, 200))
}

class VisorCacheReadRatioChartSeries(nids: Seq[UUID], caches: Seq[String]) extends VisorTimeLineChartSeries {
    assert(nids != null)

    override val name = "Reads {%:sb}"
    override val tooltip = "<html>Average Cache <b>Read Ratio</b> %%<br>For Selected or All Caches</html>"
    override val style = VisorCacheReadRatioChartSeries.STYLE

    /**
     * The tip pairs the formatted time with the ratio rounded to a whole percent, so y = 74.6
     * shows "Read ratio: 75%".
     */
    @impl override def crosshair = (x: Double, y: Double) =>
        (VisorChartDefaults.formatTipTime(x.toLong), "Read ratio: " + y.round + "%")

    /**
     * @return Data point with latest timestamp.
     */
    @impl override def latestPoint() = {
        // If no node has any history, time stays -1, so the result is the point (-1, 0).
        var time = -1L
        var reads = 0
        var ops = 0

        nids foreach (nid =>
            VisorGuiModel.cindy.cacheHistoryByNode.get(nid) match {
                case Some(hist) =>
                    hist.lastOption match {
                        case Some((timestamp, cacheSeq)) =>
                            for (cache <- cacheSeq if caches.contains(cache.name)) {
                                reads = reads + cache.reads
                                ops = ops + cache.reads + cache.writes
                            }

                            // The timestamp is the newest of the nodes' last entries, while reads
                            // and ops add up across nodes whatever their timestamps.
                            time = math.max(time, timestamp)

                        case None => // No-op.
                    }

                case None => // No-op.
            })

        // Integer division truncates, so 30 reads and 10 writes give 3000 / 40 = 75. Zero ops
        // yields 0 instead of dividing by zero.
        new ChartPoint(time, if (ops == 0) 0 else reads * 100 / ops)
    }

    /**
     * @param min Minimum X value.
     * @param max Maximum X value.
     * @return Data points in given range.
     */
    @impl override def rangePoints(min: Double, max: Double) = {
        assert(max >= min)

        var seq = IndexedSeq.empty[ChartPoint]

        val hist = VisorGuiModel.cindy.cacheHistoryByTime

        // The walk holds the history's mutex, so code that locks the same mutex cannot run during
        // it.
        hist.mutex synchronized {
            hist foreach (entry =>
                entry match {
                    // Both range bounds are inclusive.
                    case (time, map) if time >= min && time <= max =>
                        var reads = 0
                        var ops = 0
                        var cnt = 0

                        nids foreach (nid =>
                            map.get(nid) match {
                                case Some(cacheSeq) =>
                                    for (cache <- cacheSeq if caches.contains(cache.name)) {
                                        reads += cache.reads
                                        ops += cache.reads + cache.writes

                                        // cnt counts matched caches, so a timestamp whose matched
                                        // caches had no reads or writes still gets a 0 point.
                                        cnt += 1
                                    }

                                case None => // No-op.
                            })

                        if (ops > 0)
                            seq :+= new ChartPoint(time, reads * 100 / ops)
                        else if (cnt > 0)
                            // A timestamp with no matching cache produces no point, which leaves a
                            // gap in the line instead of a zero.
                            seq :+= new ChartPoint(time, 0d)

                    case _ => // No-op.
                })
        }

        seq
    }
}
