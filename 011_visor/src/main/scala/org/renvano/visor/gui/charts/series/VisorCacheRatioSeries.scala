package org.renvano.visor.gui.charts.series

import scala.collection.mutable.ArrayBuffer

import com.jidesoft.chart.model.{ChartPoint, Chartable}
import java.util.UUID

import org.renvano.visor.gui.charts.VisorChartDefaults._
import org.renvano.visor.gui.charts.timeline.VisorTimeLineChartSeries
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.grid.util.scala.impl
import org.renvano.grid.kernal.visor.gui.dto.VisorCacheMetrics

/**
 * Time line series showing a cache metric as a percentage of a total,
 * summed over the given nodes and caches.
 *
 * @param nids Node IDs.
 * @param caches Cache names.
 */
abstract class VisorCacheRatioSeries(
    nids: Seq[UUID],
    caches: Seq[String]
) extends VisorTimeLineChartSeries {
    assert(nids != null)
    assert(caches != null)

    @impl def latestPoint: Chartable = {
        val last = VisorGuiModel.cindy.cacheLastMetrics

        var x = VisorGuiModel.cindy.lastUpdate
        var y = 0.0
        var t = 0.0

        for (
            nid <- nids;
            (tm, m) <- last;
            cacheSeq <- m.get(nid);
            cache <- cacheSeq if caches.contains(cache.name)
        ) {
            x = math.max(x, tm)
            y += metric(cache.metrics())
            t += total(cache.metrics())
        }

        new ChartPoint(x, if (t > 0) y * 100.0 / t else 0.0)
    }

    @impl def rangePoints(min: Double, max: Double): ArrayBuffer[Chartable] = {
        assert(max >= min)

        val hist = VisorGuiModel.cindy.cacheHistoryByTime

        val buf = new ArrayBuffer[Chartable](hist.size)

        for (kv <- hist if kv._1 >= min && kv._1 <= max) {
            val x = kv._1
            var y = 0.0
            var t = 0.0

            for (
                nid <- nids;
                cacheSeq <- kv._2.get(nid);
                cache <- cacheSeq if caches.contains(cache.name())
            ) {
                y += metric(cache.metrics())
                t += total(cache.metrics())
            }

            buf += new ChartPoint(x, if (t > 0) y * 100 / t else 0.0)
        }

        buf
    }

    /** Part of the ratio taken from the given metrics. */
    protected def metric(m: VisorCacheMetrics): Double

    /** Whole of the ratio taken from the given metrics. */
    protected def total(m: VisorCacheMetrics): Double
}

class VisorCacheCommitRatioSeries(
    nids: Seq[UUID],
    caches: Seq[String],
    prefGrp: String,
    chartPrefName: String
) extends VisorCacheRatioSeries(nids, caches) {
    @impl val name = "Commits {%:sb}"

    @impl val tooltip =
        <html>Average Cache <b>Commit Ratio</b> %<br/>For Selected Or All Caches</html>

    @impl val style = CACHE_COMMIT_RATIO_SERIES_STYLE

    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGrp, chartPrefName, "commits")

    @impl def crosshair =
        (x: Double, y: Double) =>
            formatTipTime(x.asInstanceOf[Long]) ->
            ("Average {Commit Ratio:b}: " + math.round(y) + '%')

    @impl protected def metric(m: VisorCacheMetrics) = m.txCommits()
    @impl protected def total(m: VisorCacheMetrics) = m.txCommits() + m.txRollbacks()
}

class VisorCacheRollbackRatioSeries(
    nids: Seq[UUID],
    caches: Seq[String],
    prefGrp: String,
    chartPrefName: String
) extends VisorCacheRatioSeries(nids, caches) {
    @impl val name = "Rollbacks {%:sb}"

    @impl val tooltip =
        <html>Average Cache <b>Rollback Ratio</b> %<br/>For Selected Or All Caches</html>

    @impl val style = CACHE_ROLLBACK_RATIO_SERIES_STYLE

    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGrp, chartPrefName, "rollbacks")

    @impl def crosshair =
        (x: Double, y: Double) =>
            formatTipTime(x.asInstanceOf[Long]) ->
            ("Average {Rollback Ratio:b}: " + math.round(y) + '%')

    @impl protected def metric(m: VisorCacheMetrics) = m.txRollbacks()
    @impl protected def total(m: VisorCacheMetrics) = m.txCommits() + m.txRollbacks()
}

class VisorCacheHitRatioSeries(
    nids: Seq[UUID],
    caches: Seq[String],
    prefGrp: String,
    chartPrefName: String
) extends VisorCacheRatioSeries(nids, caches) {
    @impl val name = "Hits {%:sb}"

    @impl val tooltip =
        <html>Average Cache <b>Hit Ratio</b> %<br/>For Selected Or All Caches</html>

    @impl val style = CACHE_HIT_RATIO_SERIES_STYLE

    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGrp, chartPrefName, "hits")

    @impl def crosshair =
        (x: Double, y: Double) =>
            formatTipTime(x.asInstanceOf[Long]) ->
            ("Average {Hit Ratio:b}: " + math.round(y) + '%')

    @impl protected def metric(m: VisorCacheMetrics) = m.hits()
    @impl protected def total(m: VisorCacheMetrics) = m.hits() + m.misses()
}

class VisorCacheMissRatioSeries(
    nids: Seq[UUID],
    caches: Seq[String],
    prefGrp: String,
    chartPrefName: String
) extends VisorCacheRatioSeries(nids, caches) {
    @impl val name = "Misses {%:sb}"

    @impl val tooltip =
        <html>Average Cache <b>Miss Ratio</b> %<br/>For Selected Or All Caches</html>

    @impl val style = CACHE_MISS_RATIO_SERIES_STYLE

    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGrp, chartPrefName, "misses")

    @impl def crosshair =
        (x: Double, y: Double) =>
            formatTipTime(x.asInstanceOf[Long]) ->
            ("Average {Miss Ratio:b}: " + math.round(y) + '%')

    @impl protected def metric(m: VisorCacheMetrics) = m.misses()
    @impl protected def total(m: VisorCacheMetrics) = m.hits() + m.misses()
}

class VisorCacheReadRatioSeries(
    nids: Seq[UUID],
    caches: Seq[String],
    prefGrp: String,
    chartPrefName: String
) extends VisorCacheRatioSeries(nids, caches) {
    @impl val name = "Reads {%:sb}"

    @impl val tooltip =
        <html>Average Cache <b>Read Ratio</b> %<br/>For Selected Or All Caches</html>

    @impl val style = CACHE_READ_RATIO_SERIES_STYLE

    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGrp, chartPrefName, "reads")

    @impl def crosshair =
        (x: Double, y: Double) =>
            formatTipTime(x.asInstanceOf[Long]) ->
            ("Average {Read Ratio:b}: " + math.round(y) + '%')

    @impl protected def metric(m: VisorCacheMetrics) = m.reads()
    @impl protected def total(m: VisorCacheMetrics) = m.reads() + m.writes()
}

class VisorCacheWriteRatioSeries(
    nids: Seq[UUID],
    caches: Seq[String],
    prefGrp: String,
    chartPrefName: String
) extends VisorCacheRatioSeries(nids, caches) {
    @impl val name = "Writes {%:sb}"

    @impl val tooltip =
        <html>Average Cache <b>Write Ratio</b> %<br/>For Selected Or All Nodes</html>

    @impl val style = CACHE_WRITE_RATIO_SERIES_STYLE

    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGrp, chartPrefName, "writes")

    @impl def crosshair =
        (x: Double, y: Double) =>
            formatTipTime(x.asInstanceOf[Long]) ->
            ("Average {Write Ratio:b}: " + math.round(y) + '%')

    @impl protected def metric(m: VisorCacheMetrics) = m.writes()
    @impl protected def total(m: VisorCacheMetrics) = m.reads() + m.writes()
}
