/*
 * Builds a time-line chart series of the percentage of transactions rolled back on the given
 * nodes, counting only caches whose names appear in the filter list. latestPoint takes each node's
 * newest entry from the per-node cache history, while rangePoints walks the time-keyed history
 * under its mutex and yields one point per timestamp inside the bounds. Both compute rollbacks
 * times 100 divided by commits plus rollbacks in integer arithmetic.
 */
package org.renvano.visor.gui.charts.series

import com.jidesoft.chart.model.ChartPoint
import java.util.UUID
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.charts.VisorChartDefaults._
import org.renvano.visor.gui.common.charts.timeline.VisorTimeLineChartSeries
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.plaf.VisorTheme._
import org.renvano.visor.gui.VisorGuiUtils._
import math._

/**
 * Average cache rollback ratio chart series.
 *
 * @param nids Series node ids.
 * @param caches Cache names to filter on.
 */
class VisorCacheRollbackRatioChartSeries(nids: Seq[UUID], caches: Seq[String])
    extends VisorTimeLineChartSeries {
    assert(nids != null)

    val name = "Rollbacks {%:sb}"
    val tooltip = "<html>" +
        "Average Cache <b>Rollback Ratio</b> %%<br>" +
        "For Selected or All Caches" +
        "</html>"

    val style = VisorCacheRollbackRatioChartSeries.STYLE

    @impl def crosshair = (x: Double, y: Double) =>
        (formatTipTime(x.toLong), "Rollback ratio: " + y.round + '%')

    @impl protected def latestPoint = {
        // Starting at -1 leaves the point at time -1 when no node has any history.
        var time = -1L
        var rollbacks = 0
        var ops = 0

        nids foreach { nid =>
            VisorGuiModel.cindy.cacheHistoryByNode.get(nid) match {
                case Some(hist) =>
                    hist.lastOption match {
                        case Some((timestamp, cacheSeq)) =>
                            // A cache is counted only if its name is in caches, so an empty filter
                            // adds nothing.
                            for (cache <- cacheSeq if caches.contains(cache.name)) {
                                rollbacks += cache.txRollbacks
                                ops += cache.txCommits + cache.txRollbacks
                            }

                            // The point takes the newest timestamp among nodes, even for nodes
                            // whose caches all failed the filter.
                            time = max(time, timestamp)
                        case None =>
                    }

                case None =>
            }
        }

        // Integer division truncates, so 1 rollback out of 3 operations gives 33; zero operations
        // gives 0 instead of dividing by zero.
        new ChartPoint(time, if (ops == 0) 0 else rollbacks * 100 / ops)
    }

    @impl protected def rangePoints(min: Double, max: Double) = {
        assert(max >= min)

        var seq = IndexedSeq.empty[ChartPoint]

        val hist = VisorGuiModel.cindy.cacheHistoryByTime

        hist.mutex.synchronized {
            hist foreach { case (time, map) =>
                if (time >= min && time <= max) {
                    var rollbacks = 0
                    var ops = 0
                    var cnt = 0

                    nids foreach { nid =>
                        map.get(nid) match {
                            case Some(cs) =>
                                for (cache <- cs if caches.contains(cache.name)) {
                                    rollbacks += cache.txRollbacks
                                    ops += cache.txCommits + cache.txRollbacks

                                    cnt += 1
                                }

                            case None =>
                        }
                    }

                    // Timestamps with matching caches but no transactions plot 0, while timestamps
                    // with no matching cache are skipped entirely.
                    if (ops > 0)
                        seq :+= new ChartPoint(time, rollbacks * 100 / ops)
                    else if (cnt > 0)
                        seq :+= new ChartPoint(time, 0.0)
                }
            }
        }

        seq
    }
}

object VisorCacheRollbackRatioChartSeries {
    private val STYLE =
        lineStyle(transparent(CACHE_ROLLBACK_RATIO_SERIES_COLOR, 200))
}
