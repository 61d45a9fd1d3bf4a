/*
 * Builds a time-line chart series of the transaction commit ratio, as a whole percentage, for the
 * given nodes and named caches. The latest point sums commits and commits-plus-rollbacks over each
 * node's newest history entry. Range points do the same for every time-keyed history entry inside
 * the bounds, while holding that history's mutex. Both use integer division, so fractions are
 * truncated.
 */
package org.renvano.visor.gui.charts.series

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils.transparent
import org.renvano.visor.gui.common.charts.VisorChartDefaults
import org.renvano.visor.gui.common.charts.timeline.VisorTimeLineChartSeries
import org.renvano.visor.gui.model.VisorCache
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.plaf.VisorTheme.CACHE_COMMIT_RATIO_SERIES_COLOR
import com.jidesoft.chart.model.ChartPoint
import com.jidesoft.chart.model.Chartable
import java.util.UUID

/**
 * Cache commit ratio time line chart series.
 */
class VisorCacheCommitRatioChartSeries(
    nids: Seq[UUID],
    caches: Seq[String]) extends VisorTimeLineChartSeries {
    assert(nids != null)

    @impl protected val name = "Commits {%:sb}"
    @impl protected val tooltip = "<html>Average Cache <b>Commit Ratio</b> %" +
        "%<br>For Selected or All Caches</html>"
    @impl protected val style = VisorCacheCommitRatioChartSeries.STYLE

    /**
     * Crosshair info.
     */
    @impl def crosshair = (x: Double, y: Double) =>
        (VisorChartDefaults.formatTipTime(x.asInstanceOf[Long]), "Commit ratio: " + y.round + '%')

    @impl protected def latestPoint: Chartable = {
        // Keeps the largest last timestamp across nodes; if no node has history, the point lands
        // at -1 with ratio 0.
        var time = -1L
        var commits = 0
        var ops = 0

        nids foreach (nid => VisorGuiModel.cindy.cacheHistoryByNode.get(nid) match {
            case Some(hist) =>
                hist.lastOption match {
                    case Some((timestamp, cacheSeq)) =>
                        for (cache <- cacheSeq if caches.contains(cache.name)) {
                            commits += cache.txCommits
                            ops += cache.txCommits + cache.txRollbacks
                        }

                        time = math.max(time, timestamp)
                    case None => // No-op.
                }

            case None => // No-op.
        })

        // Integer math truncates: 2 commits out of 3 ops gives 200 / 3 = 66.
        new ChartPoint(time, if (ops == 0) 0 else commits * 100 / ops)
    }

    @impl protected def rangePoints(min: Double, max: Double): IndexedSeq[Chartable] = {
        assert(max >= min)

        var seq = IndexedSeq.empty[Chartable]

        val hist = VisorGuiModel.cindy.cacheHistoryByTime
        
        hist.mutex synchronized {
            hist foreach (t => {
                val time: Long = t._1

                // Both bounds are inclusive.
                if (time >= min && time <= max) {
                    val map: Map[UUID, Seq[VisorCache]] = t._2

                    var commits = 0
                    var ops = 0
                    var cnt = 0

                    nids foreach (nid => map.get(nid) match {
                        case Some(cacheSeq) =>
                            for (cache <- cacheSeq if caches.contains(cache.name)) {
                                commits += cache.txCommits
                                ops += cache.txCommits + cache.txRollbacks

                                cnt += 1
                            }

                        case None => // No-op.
                    })

                    // A timestamp with matching caches but no transactions still gets a 0 point,
                    // so the line does not break; one with no matching cache adds no point.
                    if (ops > 0)
                        seq :+= new ChartPoint(time, commits * 100 / ops)
                    else if (cnt > 0)
                        seq :+= new ChartPoint(time, 0d)
                }
            })
        }

        seq
    }
}

/**
 * Chart series singleton.
 */
object VisorCacheCommitRatioChartSeries {
    /**
     * Built once and shared by every instance through style.
     */
    private val STYLE = VisorChartDefaults.lineStyle(transparent(CACHE_COMMIT_RATIO_SERIES_COLOR, 200))
}
