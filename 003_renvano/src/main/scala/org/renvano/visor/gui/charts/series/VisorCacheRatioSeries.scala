package org.renvano.visor.gui.charts.series

import java.util.UUID

import com.jidesoft.chart.model.{Chartable, ChartPoint}
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.model.data.VisorCache
import org.renvano.visor.gui.charts._
import org.renvano.visor.gui.model.VisorGuiModel
import VisorChartDefaults._

/**
 * Abstract class for cache ratio percentage series.
 *
 * @param nids Collection of node IDs to show data for.
 * @param caches Collection of cache names to show data for.
 */
abstract class VisorCacheRatioSeries(nids: Seq[UUID], caches: Seq[String]) extends VisorCacheSeries(nids, caches) {
    assert(nids != null)
    assert(caches != null)

    /**
     * Abstract method that extract total metric from nodes cache metrics.
     *
     * @param cache Cache metrics data holder.
     */
    protected def total(cache: VisorCache): Double

    override def latestPoint: Chartable = {
        val last = VisorGuiModel.cindy.cacheLastMetrics

        var x = 0L
        var y = 0.0
        var t = 0.0

        for (nid <- nids; (tm, m) <- last; cms <- m.get(nid); cm <- cms if caches.contains(cm.name)) {
            x = math.max(x, tm)

            y += metric(cm)
            t += total(cm)
        }

        new ChartPoint(x, if (t > 0) y * 100.0 / t else 0.0)
    }

    override def rangePoints(min: Double, max: Double): IndexedSeq[Chartable] = {
        assert(max >= min)

        var seq = IndexedSeq.empty[Chartable]

        val hist = VisorGuiModel.cindy.cacheHistoryByTime

        hist.mutex synchronized {
            for (kv <- hist.filter(kv => kv._1 >= min && kv._1 <= max)) {
                val x = kv._1

                var y = 0.0
                var t = 0.0

                for (nid <- nids; cms <- kv._2.get(nid); cm <- cms if caches.contains(cm.name)) {
                    y += metric(cm)
                    t += total(cm)
                }

                seq :+= new ChartPoint(x, if (t > 0) y * 100 / t else 0.0)
            }
        }

        seq
    }
}

/**
 * Cache commit ratio percentage series.
 *
 * @param nids Collection of node IDs to show data for.
 * @param caches Collection of cache names to show data for.
 */
class VisorCacheCommitRatioSeries(
    nids: Seq[UUID],
    caches: Seq[String],
    prefGroup: String,
    chartPrefName: String
) extends VisorCacheRatioSeries(nids, caches) {
    @impl val name = "Commits {%:sb}"

    @impl val tooltip =
        xmlElementToString(
            <html>
                Average Cache <b>Commit Ratio</b> %<br/>
                For Selected or All Caches
            </html>
        )

    @impl val style = CACHE_COMMIT_RATIO_SERIES_STYLE

    @impl def selectedPrefName: String = "%s.%s.%s.selected".format(prefGroup, chartPrefName, "commits")

    @impl def crosshair: (Double, Double) => (String, String) = (x, y) =>
        (formatTipTime(x.toLong), "Commit ratio: " + math.round(y) + "%")

    @impl protected def metric(cache: VisorCache): Double = cache.txCommits

    @impl protected def total(cache: VisorCache): Double = cache.txCommits + cache.txRollbacks
}

/**
 * Cache rollback ratio percentage series.
 *
 * @param nids Collection of node IDs to show data for.
 * @param caches Collection of cache names to show data for.
 */
class VisorCacheRollbackRatioSeries(
    nids: Seq[UUID],
    caches: Seq[String],
    prefGroup: String,
    chartPrefName: String
) extends VisorCacheRatioSeries(nids, caches) {
    @impl val name = "Rollbacks {%:sb}"

    @impl val tooltip =
        xmlElementToString(
            <html>
                Average Cache <b>Rollback Ratio</b> %<br/>
                For Selected or All Caches
            </html>
        )

    @impl val style = CACHE_ROLLBACK_RATIO_SERIES_STYLE

    @impl def selectedPrefName: String = "%s.%s.%s.selected".format(prefGroup, chartPrefName, "rollbacks")

    @impl def crosshair: (Double, Double) => (String, String) = (x, y) =>
        (formatTipTime(x.toLong), "Rollback ratio: " + math.round(y) + "%")

    @impl protected def metric(cache: VisorCache): Double = cache.txRollbacks

    @impl protected def total(cache: VisorCache): Double = cache.txCommits + cache.txRollbacks
}

/**
 * Cache hit ratio percentage series.
 *
 * @param nids Collection of node IDs to show data for.
 * @param caches Collection of cache names to show data for.
 */
class VisorCacheHitRatioSeries(
    nids: Seq[UUID],
    caches: Seq[String],
    prefGroup: String,
    chartPrefName: String
) extends VisorCacheRatioSeries(nids, caches) {
    @impl val name = "Hits {%:sb}"

    @impl val tooltip =
        xmlElementToString(
            <html>
                Average Cache <b>Hit Ratio</b> %<br/>
                For Selected or All Caches
            </html>
        )

    @impl val style = CACHE_HIT_RATIO_SERIES_STYLE

    @impl def selectedPrefName: String = "%s.%s.%s.selected".format(prefGroup, chartPrefName, "hits")

    @impl def crosshair: (Double, Double) => (String, String) = (x, y) =>
        (formatTipTime(x.toLong), "Hit ratio: " + math.round(y) + "%")

    @impl protected def metric(cache: VisorCache): Double = cache.hits

    @impl protected def total(cache: VisorCache): Double = cache.hits + cache.misses
}

/**
 * Cache miss ratio percentage series.
 *
 * @param nids Collection of node IDs to show data for.
 * @param caches Collection of cache names to show data for.
 */
class VisorCacheMissRatioSeries(
    nids: Seq[UUID],
    caches: Seq[String],
    prefGroup: String,
    chartPrefName: String
) extends VisorCacheRatioSeries(nids, caches) {
    @impl val name = "Misses {%:sb}"

    @impl val tooltip =
        xmlElementToString(
            <html>
                Average Cache <b>Miss Ratio</b> %<br/>
                For Selected or All Caches
            </html>
        )

    @impl val style = CACHE_MISS_RATIO_SERIES_STYLE

    @impl def selectedPrefName: String = "%s.%s.%s.selected".format(prefGroup, chartPrefName, "misses")

    @impl def crosshair: (Double, Double) => (String, String) = (x, y) =>
        (formatTipTime(x.toLong), "Miss ratio: " + math.round(y) + "%")

    @impl protected def metric(cache: VisorCache): Double = cache.misses

    @impl protected def total(cache: VisorCache): Double = cache.hits + cache.misses
}

/**
 * Cache read ratio percentage series.
 *
 * @param nids Collection of node IDs to show data for.
 * @param caches Collection of cache names to show data for.
 */
class VisorCacheReadRatioSeries(
    nids: Seq[UUID],
    caches: Seq[String],
    prefGroup: String,
    chartPrefName: String
) extends VisorCacheRatioSeries(nids, caches) {
    @impl val name = "Reads {%:sb}"

    @impl val tooltip =
        xmlElementToString(
            <html>
                Average Cache <b>Read Ratio</b> %<br/>
                For Selected or All Caches
            </html>
        )

    @impl val style = CACHE_READ_RATIO_SERIES_STYLE

    @impl def selectedPrefName: String = "%s.%s.%s.selected".format(prefGroup, chartPrefName, "reads")

    @impl def crosshair: (Double, Double) => (String, String) = (x, y) =>
        (formatTipTime(x.toLong), "Read ratio: " + math.round(y) + "%")

    @impl protected def metric(cache: VisorCache): Double = cache.reads

    @impl protected def total(cache: VisorCache): Double = cache.reads + cache.writes
}

/**
 * Cache write ratio percentage series.
 *
 * @param nids Collection of node IDs to show data for.
 * @param caches Collection of cache names to show data for.
 */
class VisorCacheWriteRatioSeries(
    nids: Seq[UUID],
    caches: Seq[String],
    prefGroup: String,
    chartPrefName: String
) extends VisorCacheRatioSeries(nids, caches) {
    @impl val name = "Writes {%:sb}"

    @impl val tooltip =
        xmlElementToString(
            <html>
                Average Cache <b>Write Ratio</b> %<br/>
                For Selected or All Nodes
            </html>
        )

    @impl val style = CACHE_WRITE_RATIO_SERIES_STYLE

    @impl def selectedPrefName: String = "%s.%s.%s.selected".format(prefGroup, chartPrefName, "writes")

    @impl def crosshair: (Double, Double) => (String, String) = (x, y) =>
        (formatTipTime(x.toLong), "Write ratio: " + math.round(y) + "%")

    @impl protected def metric(cache: VisorCache): Double = cache.writes

    @impl protected def total(cache: VisorCache): Double = cache.reads + cache.writes
}
