/*
 * Builds a chart series of the share of cache operations that are writes, summed over the given
 * nodes and only the named caches, from history kept in the shared GUI model. latestPoint reads
 * each node's newest entry from the per-node history. rangePoints scans the by-time history and
 * emits at most one point per timestamp in the range. Both use integer division, so ratios are
 * truncated to whole percents.
 */
package org.renvano.visor.gui.charts.series

import com.jidesoft.chart.model.ChartPoint
import java.util.UUID
import org.renvano.grid.util.scala.impl
import com.jidesoft.chart.model.Chartable
import org.renvano.visor.gui.common.charts.VisorChartDefaults._
import org.renvano.visor.gui.common.charts.timeline.VisorTimeLineChartSeries
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.VisorGuiUtils
import org.renvano.visor.gui.plaf.VisorTheme

/**
 * Timeline chart series for `Cache writes percent sum for node(s)` chart.
 */
class VisorCacheWriteRatioChartSeries(
    nids: Seq[UUID], // Cache node IDs to show sum for.
    caches: Seq[String] // Set of caches to show aggregate.
) extends VisorTimeLineChartSeries {
    assert(nids != null)

    val style = VisorCacheWriteRatioChartSeries.STYLE

    val name = "Writes {%:sb}"

    val tooltip = "<html>Average Cache <b>Write Ratio</b> %%<br>" +
        "For Selected or All Nodes</html>"

    /**
     * @return Function giving chart crosshair labels for given X and Y axis values.
     */
    @impl protected def crosshair: (Double, Double) => (String, String) =
        (x: Double, y: Double) => (formatTipTime(x.toLong), "Write ratio: " + y.round + '%')

    /**
     * @return Last data point.
     */
    @impl protected def latestPoint: Chartable = {
        // Starting at -1 lets max pick the newest timestamp across nodes; with no history for any
        // node, the point sits at time -1 with value 0.
        var time = -1L
        var writes = 0
        var ops = 0

        nids.foreach(nid => {
            VisorGuiModel.cindy.cacheHistoryByNode.get(nid) match {
                case Some(hist) =>
                    hist.lastOption match {
                        case Some((timestamp, cacheSeq)) =>
                            for (cache <- cacheSeq if caches.contains(cache.name)) {
                                writes += cache.writes
                                ops += cache.reads + cache.writes
                            }

                            time = math.max(time, timestamp)
                        case None => // No-op.
                    }
                case None => // No-op.
            }
        })

        // For example, 3 writes out of 8 operations gives 300 / 8 = 37; zero operations yields 0
        // instead of dividing by zero.
        new ChartPoint(time, if (ops == 0) 0 else writes * 100 / ops)
    }

    /**
     * @param min Value start.
     * @param max Value end.
     * @return Data points in given range.
     */
    @impl protected def rangePoints(min: Double, max: Double): IndexedSeq[Chartable] = {
        assert(max >= min)

        // Points are appended in the history's own iteration order.
        var seq = IndexedSeq.empty[ChartPoint]

        val hist = VisorGuiModel.cindy.cacheHistoryByTime

        // The whole scan runs while holding the history's mutex object.
        hist.mutex.synchronized {
            hist.foreach(t => {
                val time = t._1

                // Both range bounds are inclusive.
                if (time >= min && time <= max) {
                    val map = t._2

                    var writes = 0
                    var ops = 0
                    var cnt = 0

                    nids.foreach(nid => map.get(nid) match {
                        case Some(cacheSeq) =>
                            for (cache <- cacheSeq if caches.contains(cache.name)) {
                                writes += cache.writes
                                ops += cache.reads + cache.writes

                                cnt += 1
                            }
                        case None => // No-op.
                    })

                    // Timestamps whose matching caches saw no operations get a 0 point; timestamps
                    // with no matching cache at all are skipped, leaving a gap rather than a false
                    // zero.
                    if (ops > 0)
                        seq :+= new ChartPoint(time, writes * 100 / ops)
                    else if (cnt > 0)
                        seq :+= new ChartPoint(time, 0.0)
                }
            })
        }

        seq
    }
}

/**
 * Cache write ratio chart series companion.
 */
object VisorCacheWriteRatioChartSeries {
    /** Series style. */
    private val STYLE = lineStyle(VisorGuiUtils.transparent(VisorTheme.CACHE_WRITE_RATIO_SERIES_COLOR, 200))
}
