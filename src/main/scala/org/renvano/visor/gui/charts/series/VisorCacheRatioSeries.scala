package org.renvano.visor.gui.charts.series

import java.util.UUID

import com.jidesoft.chart.model.{ChartPoint, Chartable}
import com.jidesoft.chart.style.ChartStyle
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.charts.VisorChartDefaults._
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.model.data.VisorCache
import org.renvano.visor.gui.VisorGuiUtils._

/**
 * Special series to display ratio.
 *
 * @param nids Node ids.
 * @param caches Cache names.
 */
abstract class VisorCacheRatioSeries(
    nids: Seq[UUID],
    caches: Seq[String]
    ) extends VisorCacheSeries(nids, caches) {
    assert(nids != null)
    assert(caches != null)

    /**
     * Extract total value from cache metrics.
     *
     * @param cache VisorCache.
     */
    protected def total(cache: VisorCache): Double

    /**
     * Calculates chart point from latest cache metrics.
     *
     * @return Chart point.
     */
    override def latestPoint: Chartable = {
        val last = VisorGuiModel.cindy.cacheLastMetrics

        var x: Long = VisorGuiModel.cindy.lastUpdate
        var y: Double = 0
        var t: Double = 0

        for (nid <- nids; (tm, m) <- last; cacheSeq <- m.get(nid); cache <- cacheSeq if caches.contains(cache.name)) {
            x = math.max(x, tm)

            y += metric(cache)
            t += total(cache)
        }
        
        new ChartPoint(x, if (t > 0) y * 100 / t else 0)
    }

    /**
     * Calculates chart points for given time range.
     *
     * @param min Minimal value of range.
     * @param max Maximum value of range.
     * @return Chart points.
     */
    override def rangePoints(min: Double, max: Double): IndexedSeq[Chartable] = {
        assert(max >= min)

        var seq: IndexedSeq[Chartable] = IndexedSeq.empty

        val hist = VisorGuiModel.cindy.cacheHistoryByTime

        hist.read {
            for (kv <- hist if kv._1 >= min && kv._1 <= max) {
                val x = kv._1
                var y: Double = 0
                var t: Double = 0

                for (nid <- nids; cacheSeq <- kv._2.get(nid); cache <- cacheSeq if caches.contains(cache.name)) {
                    y += metric(cache)
                    t += total(cache)
                }

                seq = seq :+ new ChartPoint(x, if (t > 0) y * 100 / t else 0)
            }
        }

        seq
    }
}

/**
 * Cache commit ratio series.
 *
 * @param nids Node ids.
 * @param caches Name of caches.
 * @param prefGroup Preferences group name for persistence.
 * @param chartPrefName Part of preferences name for persistence.
 */
class VisorCacheCommitRatioSeries(
    nids: Seq[UUID],
    caches: Seq[String],
    prefGroup: String,
    chartPrefName: String
) extends VisorCacheRatioSeries(nids, caches) {
    /**
     * @return Name of this series.
     */
    @impl val name = "Commits {%:sb}"

    /**
     * @return Tooltip for this series.
     */
    @impl val tooltip: String = <html>Average Cache <b>Commit Ratio</b> %<br/>For Selected or All Caches</html>

    /**
     * @return Chart style for this series.
     */
    @impl val style: ChartStyle = CACHE_COMMIT_RATIO_SERIES_STYLE

    /**
     * @return Name of properties for persisting.
     */
    @impl def selectedPrefName: String = "%s.%s.%s.selected".format(prefGroup, chartPrefName, "commits")

    /**
     * @return Function that converts `X` and `Y` values of this series to string for crosshair.
     */
    @impl def crosshair: (Double, Double) => (String, String) =
        (x, y) => (formatTipTime(x.toLong), "Average {Commit Ratio:b}: " + y.round + '%')

    /**
     * Extract metric from cache metrics.
     *
     * @param cache VisorCache.
     */
    @impl override protected def metric(cache: VisorCache): Double = {
        cache.txCommits
    }

    /**
     * Total cache transactions count.
     *
     * @param cache VisorCache.
     */
    @impl override protected def total(cache: VisorCache): Double = {
        cache.txCommits + cache.txRollbacks
    }
}

/**
 * Cache rollback ratio series.
 *
 * @param nids Node ids.
 * @param caches Name of caches.
 * @param prefGroup Preferences group name for persistence.
 * @param chartPrefName Part of preferences name for persistence.
 */
class VisorCacheRollbackRatioSeries(
    nids: Seq[UUID],
    caches: Seq[String],
    prefGroup: String,
    chartPrefName: String
) extends VisorCacheRatioSeries(nids, caches) {
    /**
     * @return Name of this series.
     */
    @impl val name = "Rollbacks {%:sb}"

    /**
     * @return Tooltip for this series.
     */
    @impl val tooltip: String = <html>Average Cache <b>Rollback Ratio</b> %<br/>For Selected or All Caches</html>

    /**
     * @return Chart style for this series.
     */
    @impl val style: ChartStyle = CACHE_ROLLBACK_RATIO_SERIES_STYLE

    /**
     * @return Name of properties for persisting.
     */
    @impl def selectedPrefName: String = "%s.%s.%s.selected".format(prefGroup, chartPrefName, "rollbacks")

    /**
     * @return Function that converts `X` and `Y` values of this series to string for crosshair.
     */
    @impl def crosshair: (Double, Double) => (String, String) =
        (x, y) =>(formatTipTime(x.toLong), "Average {Rollback Ratio:b}: " + y.round + '%')

    /**
     * Extract rollbacks from cache metrics.
     *
     * @param cache VisorCache.
     */
    @impl override protected def metric(cache: VisorCache): Double = {
        cache.txRollbacks
    }

    /**
     * Total cache transactions count.
     *
     * @param cache VisorCache.
     */
    @impl override protected def total(cache: VisorCache): Double = {
        cache.txCommits + cache.txRollbacks
    }
}

/**
 * Cache hit ratio series.
 *
 * @param nids Node ids.
 * @param caches Name of caches.
 * @param prefGroup Preferences group name for persistence.
 * @param chartPrefName Part of preferences name for persistence.
 */
class VisorCacheHitRatioSeries(
    nids: Seq[UUID],
    caches: Seq[String],
    prefGroup: String,
    chartPrefName: String
) extends VisorCacheRatioSeries(nids, caches) {
    /**
     * @return Name of this series.
     */
    @impl val name: String = "Hits {%:sb}"

    /**
     * @return Tooltip for this series.
     */
    @impl val tooltip: String = <html>Average Cache <b>Hit Ratio</b> %<br/>For Selected or All Caches</html>

    /**
     * @return Chart style for this series.
     */
    @impl val style: ChartStyle = CACHE_HIT_RATIO_SERIES_STYLE

    /**
     * @return Name of properties for persisting.
     */
    @impl def selectedPrefName: String = "%s.%s.%s.selected".format(prefGroup, chartPrefName, "hits")

    /**
     * @return Function that converts `X` and `Y` values of this series to string for crosshair.
     */
    @impl def crosshair: (Double, Double) => (String, String) =
        (x, y) => (formatTipTime(x.toLong), "Average {Hit Ratio:b}: " + y.round + '%')

    /**
     * Extract hits from cache metrics.
     *
     * @param cache VisorCache.
     */
    @impl override protected def metric(cache: VisorCache): Double = {
        cache.hits
    }

    /**
     * Total cache access count.
     *
     * @param cache VisorCache.
     */
    @impl override protected def total(cache: VisorCache): Double = {
        cache.hits + cache.misses
    }
}

/**
 * Cache miss ratio series.
 *
 * @param nids Node ids.
 * @param caches Name of caches.
 * @param prefGroup Preferences group name for persistence.
 * @param chartPrefName Part of preferences name for persistence.
 */
class VisorCacheMissRatioSeries(
    nids: Seq[UUID],
    caches: Seq[String],
    prefGroup: String,
    chartPrefName: String
) extends VisorCacheRatioSeries(nids, caches) {
    /**
     * @return Name of this series.
     */
    @impl val name: String = "Misses {%:sb}"

    /**
     * @return Tooltip for this series.
     */
    @impl val tooltip: String = <html>Average Cache <b>Miss Ratio</b> %<br/>For Selected or All Caches</html>

    /**
     * @return Chart style for this series.
     */
    @impl val style: ChartStyle = CACHE_MISS_RATIO_SERIES_STYLE

    /**
     * @return Name of properties for persisting.
     */
    @impl def selectedPrefName: String = "%s.%s.%s.selected".format(prefGroup, chartPrefName, "misses")

    /**
     * @return Function that converts `X` and `Y` values of this series to string for crosshair.
     */
    @impl def crosshair: (Double, Double) => (String, String) =
        (x, y) => (formatTipTime(x.toLong), "Average {Miss Ratio:b}: " + y.round + '%')

    /**
     * Extract misses from cache metrics.
     *
     * @param cache VisorCache.
     */
    @impl override protected def metric(cache: VisorCache): Double = {
        cache.misses
    }

    /**
     * Total cache access count.
     *
     * @param cache VisorCache.
     */
    @impl override protected def total(cache: VisorCache): Double = {
        cache.hits + cache.misses
    }
}

/**
 * Cache read ratio series.
 *
 * @param nids Node ids.
 * @param caches Name of caches.
 * @param prefGroup Preferences group name for persistence.
 * @param chartPrefName Part of preferences name for persistence.
 */
class VisorCacheReadRatioSeries(
    nids: Seq[UUID],
    caches: Seq[String],
    prefGroup: String,
    chartPrefName: String
) extends VisorCacheRatioSeries(nids, caches) {
    /**
     * @return Name of this series.
     */
    @impl val name: String = "Reads {%:sb}"

    /**
     * @return Tooltip for this series.
     */
    @impl val tooltip: String = <html>Average Cache <b>Read Ratio</b> %<br/>For Selected or All Caches</html>

    /**
     * @return Chart style for this series.
     */
    @impl val style: ChartStyle = CACHE_READ_RATIO_SERIES_STYLE

    /**
     * @return Name of properties for persisting.
     */
    @impl def selectedPrefName: String = "%s.%s.%s.selected".format(prefGroup, chartPrefName, "reads")

    /**
     * @return Function that converts `X` and `Y` values of this series to string for crosshair.
     */
    @impl def crosshair: (Double, Double) => (String, String) =
        (x, y) => (formatTipTime(x.toLong), "Average {Read Ratio:b}: " + y.round + '%')

    /**
     * Extract reads from cache metrics.
     *
     * @param cache VisorCache.
     */
    @impl override protected def metric(cache: VisorCache): Double = {
        cache.reads
    }

    /**
     * Total cache reads and writes count.
     *
     * @param cache VisorCache.
     */
    @impl override protected def total(cache: VisorCache): Double = {
        cache.reads + cache.writes
    }
}

/**
 * Cache write ratio series.
 *
 * @param nids Node ids.
 * @param caches Name of caches.
 * @param prefGroup Preferences group name for persistence.
 * @param chartPrefName Part of preferences name for persistence.
 */
class VisorCacheWriteRatioSeries(
    nids: Seq[UUID],
    caches: Seq[String],
    prefGroup: String,
    chartPrefName: String
) extends VisorCacheRatioSeries(nids, caches) {
    /**
     * @return Name of this series.
     */
    @impl val name: String = "Writes {%:sb}"

    /**
     * @return Tooltip for this series.
     */
    @impl val tooltip: String = <html>Average Cache <b>Write Ratio</b> %<br/>For Selected or All Nodes</html>

    /**
     * @return Chart style for this series.
     */
    @impl val style: ChartStyle = CACHE_WRITE_RATIO_SERIES_STYLE

    /**
     * @return Name of properties for persisting.
     */
    @impl def selectedPrefName: String = "%s.%s.%s.selected".format(prefGroup, chartPrefName, "writes")

    /**
     * @return Function that converts `X` and `Y` values of this series to string for crosshair.
     */
    @impl def crosshair: (Double, Double) => (String, String) =
        (x, y) => (formatTipTime(x.toLong), "Average {Write Ratio:b}: " + y.round + '%')

    /**
     * Extract writes from cache metrics.
     *
     * @param cache VisorCache.
     */
    @impl override protected def metric(cache: VisorCache): Double = {
        cache.writes
    }

    /**
     * Total cache reads and writes count.
     *
     * @param cache VisorCache.
     */
    @impl override protected def total(cache: VisorCache): Double = {
        cache.reads + cache.writes
    }
}
