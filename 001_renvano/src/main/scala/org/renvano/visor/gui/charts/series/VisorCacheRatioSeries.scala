package org.renvano.visor.gui.charts.series

import java.util.UUID

import com.jidesoft.chart.model.{ChartPoint, Chartable}
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils.xmlElementToString
import org.renvano.visor.gui.charts.VisorChartDefaults
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.model.data.VisorCache

import scala.math._

/**
 * Cache ratio series.
 */
abstract class VisorCacheRatioSeries(
    nids: Seq[UUID],
    caches: Seq[String]) extends VisorCacheSeries(nids, caches) {
    assert(nids != null)
    assert(caches != null)

    /**
     * Extracts total value the metric is related to.
     *
     * @param cache VisorCache to extract data from.
     * @return Total extracted from cache.
     */
    protected def total(cache: VisorCache): Double

    /**
     * @return Latest data point for this series.
     */
    override def latestPoint: Chartable = {
        val last = VisorGuiModel.cindy.cacheLastMetrics

        var x = 0L
        var y = 0.0
        var t = 0.0

        nids.foreach(nid => {
            last.filter(_ != null).foreach({ case (tm, m) =>
                m.get(nid) foreach (_
                    .withFilter(cache => caches.contains(cache.name))
                    .foreach(cache => {
                        x = max(x, tm)
                        y += metric(cache)
                        t += total(cache)
                    })
                )
            })
        })

        new ChartPoint(x, if (t > 0) y * 100.0 / t else 0.0)
    }

    /**
     * Gets points in given range.
     *
     * @param min Lower bound.
     * @param max Upper bound.
     * @return Points in range.
     */
    override def rangePoints(min: Double, max: Double): IndexedSeq[Chartable] = {
        assert(max >= min)

        var seq = IndexedSeq.empty[Chartable]

        val hist = VisorGuiModel.cindy.cacheHistoryByTime

        hist.mutex.synchronized {
            hist.filter(kv => kv._1 >= min && kv._1 <= max).foreach(kv => {
                val x = kv._1

                var y = 0.0
                var t = 0.0

                nids.foreach(nid =>
                    kv._2.get(nid) foreach (_
                        .withFilter(cache => caches.contains(cache.name))
                        .foreach(cache => {
                            y += metric(cache)
                            t += total(cache)
                        })
                    )
                )

                seq = seq :+ new ChartPoint(x, if (t > 0) y * 100 / t else 0.0)
            })
        }

        seq
    }
}

/**
 * Cache commit ratio series.
 */
class VisorCacheCommitRatioSeries(
    nids: Seq[UUID],
    caches: Seq[String],
    prefGroup: String,
    chartPrefName: String) extends VisorCacheRatioSeries(nids, caches) {
    @impl val name = "Commits {%:sb}"
    @impl val tooltip: String = xmlElementToString(
        <html>Average Cache <b>Commit Ratio</b> %<br/>For Selected or All Caches</html>
    )
    @impl val style = VisorChartDefaults.CACHE_COMMIT_RATIO_SERIES_STYLE
    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGroup, chartPrefName, "commits")
    @impl def crosshair = (x: Double, y: Double) => {
        (
            VisorChartDefaults.formatTipTime(x.toLong),
            "Commit ratio: " + y.round + '%'
        )
    }

    /**
     * Extracts numeric metric from cache.
     *
     * @param cache VisorCache to extract data from.
     * @return Metric extracted from cache.
     */
    @impl protected def metric(cache: VisorCache): Double = cache.txCommits

    /**
     * Extracts total value the metric is related to.
     *
     * @param cache VisorCache to extract data from.
     * @return Total extracted from cache.
     */
    @impl protected def total(cache: VisorCache): Double = cache.txCommits + cache.txRollbacks
}

/**
 * Cache rollback ratio series.
 */
class VisorCacheRollbackRatioSeries(
    nids: Seq[UUID],
    caches: Seq[String],
    prefGroup: String,
    chartPrefName: String) extends VisorCacheRatioSeries(nids, caches) {
    @impl val name = "Rollbacks {%:sb}"
    @impl val tooltip: String = xmlElementToString(
        <html>Average Cache <b>Rollback Ratio</b> %<br/>For Selected or All Caches</html>
    )
    @impl val style = VisorChartDefaults.CACHE_ROLLBACK_RATIO_SERIES_STYLE
    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGroup, chartPrefName, "rollbacks")
    @impl def crosshair = (x: Double, y: Double) => {
        (
            VisorChartDefaults.formatTipTime(x.toLong),
            "Rollback ratio: " + y.round + '%'
        )
    }

    /**
     * Extracts numeric metric from cache.
     *
     * @param cache VisorCache to extract data from.
     * @return Metric extracted from cache.
     */
    @impl protected def metric(cache: VisorCache): Double = cache.txRollbacks

    /**
     * Extracts total value the metric is related to.
     *
     * @param cache VisorCache to extract data from.
     * @return Total extracted from cache.
     */
    @impl protected def total(cache: VisorCache): Double = cache.txCommits + cache.txRollbacks
}

/**
 * Cache hits ratio series.
 */
class VisorCacheHitRatioSeries(
    nids: Seq[UUID],
    caches: Seq[String],
    prefGroup: String,
    chartPrefName: String) extends VisorCacheRatioSeries(nids, caches) {
    @impl val name = "Hits {%:sb}"
    @impl val tooltip: String = xmlElementToString(
        <html>Average Cache <b>Hit Ratio</b> %<br/>For Selected or All Caches</html>
    )
    @impl val style = VisorChartDefaults.CACHE_HIT_RATIO_SERIES_STYLE
    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGroup, chartPrefName, "hits")
    @impl def crosshair = (x: Double, y: Double) => {
        (
            VisorChartDefaults.formatTipTime(x.toLong),
            "Hit ratio: " + y.round + '%'
        )
    }

    /**
     * Extracts numeric metric from cache.
     *
     * @param cache VisorCache to extract data from.
     * @return Metric extracted from cache.
     */
    @impl protected def metric(cache: VisorCache): Double = cache.hits

    /**
     * Extracts total value the metric is related to.
     *
     * @param cache VisorCache to extract data from.
     * @return Total extracted from cache.
     */
    @impl protected def total(cache: VisorCache): Double = cache.hits + cache.misses
}

/**
 * Cache miss ratio series.
 */
class VisorCacheMissRatioSeries(
    nids: Seq[UUID],
    caches: Seq[String],
    prefGroup: String,
    chartPrefName: String) extends VisorCacheRatioSeries(nids, caches) {
    @impl val name = "Misses {%:sb}"
    @impl val tooltip: String = xmlElementToString(
        <html>Average Cache <b>Miss Ratio</b> %<br/>For Selected or All Caches</html>
    )
    @impl val style = VisorChartDefaults.CACHE_MISS_RATIO_SERIES_STYLE
    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGroup, chartPrefName, "misses")
    @impl def crosshair = (x: Double, y: Double) => {
        (
            VisorChartDefaults.formatTipTime(x.toLong),
            "Miss ratio: " + y.round + '%'
        )
    }

    /**
     * Extracts numeric metric from cache.
     *
     * @param cache VisorCache to extract data from.
     * @return Metric extracted from cache.
     */
    @impl protected def metric(cache: VisorCache): Double = cache.misses

    /**
     * Extracts total value the metric is related to.
     *
     * @param cache VisorCache to extract data from.
     * @return Total extracted from cache.
     */
    @impl protected def total(cache: VisorCache): Double = cache.hits + cache.misses
}

/**
 * Cache reads ratio series.
 */
class VisorCacheReadRatioSeries(
    nids: Seq[UUID],
    caches: Seq[String],
    prefGroup: String,
    chartPrefName: String) extends VisorCacheRatioSeries(nids, caches) {
    @impl val name = "Reads {%:sb}"
    @impl val tooltip: String = xmlElementToString(
        <html>Average Cache <b>Read Ratio</b> %<br/>For Selected or All Caches</html>
    )
    @impl val style = VisorChartDefaults.CACHE_READ_RATIO_SERIES_STYLE
    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGroup, chartPrefName, "reads")
    @impl def crosshair = (x: Double, y: Double) => {
        (
            VisorChartDefaults.formatTipTime(x.toLong),
            "Read ratio: " + y.round + '%'
        )
    }

    /**
     * Extracts numeric metric from cache.
     *
     * @param cache VisorCache to extract data from.
     * @return Metric extracted from cache.
     */
    @impl protected def metric(cache: VisorCache): Double = cache.reads

    /**
     * Extracts total value the metric is related to.
     *
     * @param cache VisorCache to extract data from.
     * @return Total extracted from cache.
     */
    @impl protected def total(cache: VisorCache): Double = cache.reads + cache.writes
}

/**
 * Cache writes ratio series.
 */
class VisorCacheWriteRatioSeries(
    nids: Seq[UUID],
    caches: Seq[String],
    prefGroup: String,
    chartPrefName: String) extends VisorCacheRatioSeries(nids, caches) {
    @impl val name = "Writes {%:sb}"
    @impl val tooltip: String = xmlElementToString(
        <html>Average Cache <b>Write Ratio</b> %<br/>For Selected or All Nodes</html>
    )
    @impl val style = VisorChartDefaults.CACHE_WRITE_RATIO_SERIES_STYLE
    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGroup, chartPrefName, "writes")
    @impl def crosshair = (x: Double, y: Double) => {
        (
            VisorChartDefaults.formatTipTime(x.toLong),
            "Write ratio: " + y.round + '%'
        )
    }

    /**
     * Extracts numeric metric from cache.
     *
     * @param cache VisorCache to extract data from.
     * @return Metric extracted from cache.
     */
    @impl protected def metric(cache: VisorCache): Double = cache.writes

    /**
     * Extracts total value the metric is related to.
     *
     * @param cache VisorCache to extract data from.
     * @return Total extracted from cache.
     */
    @impl protected def total(cache: VisorCache): Double = cache.reads + cache.writes
}
