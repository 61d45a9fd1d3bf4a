package org.renvano.visor.gui.charts.series

import java.util.UUID

import com.jidesoft.chart.model.{ChartPoint, Chartable}
import com.jidesoft.chart.style.ChartStyle
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.charts.VisorChartDefaults
import org.renvano.visor.gui.charts.timeline.VisorTimeLineChartSeries
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.model.data.VisorCache

/**
 * Base class for various caches series.
 *
 * @param nids Cache nodes.
 * @param caches Cache names to show metrics for.
 */
abstract class VisorCacheSeries(private[this] val nids: Seq[UUID], private[this] val caches: Seq[String])
    extends VisorTimeLineChartSeries {
    assert(nids != null)
    assert(caches != null)

    /**
     * Extract metric value from cache metrics.
     *
     * @param cache Cache metrics.
     */
    protected def metric(cache: VisorCache): Double

    @impl def latestPoint: Chartable = {
        val last = VisorGuiModel.cindy.cacheLastMetrics

        var x = VisorGuiModel.cindy.lastUpdate
        var y = 0.0

        for (nid <- nids; (tm, m) <- last; cacheSeq <- m.get(nid); cache <- cacheSeq if caches.contains(cache.name)) {
            x = math.max(x, tm)

            y += metric(cache)
        }

        new ChartPoint(x, y)
    }

    @impl def rangePoints(min: Double, max: Double): IndexedSeq[Chartable] = {
        assert(max >= min)

        var seq: IndexedSeq[Chartable] = IndexedSeq.empty

        val hist = VisorGuiModel.cindy.cacheHistoryByTime

        hist.read(hist.filter(kv => {
            val tm = kv._1

            tm >= min && tm <= max
        }).foreach(kv => {
            val x = kv._1

            var y = 0.0

            nids.foreach(nid =>
                for (cacheSeq <- kv._2.get(nid); cache <- cacheSeq if caches.contains(cache.name))
                    y += metric(cache)
            )

            seq :+= new ChartPoint(x, y)
        }))

        seq
    }
}

/**
 * Cache size series.
 *
 * @param nids Cache nodes.
 * @param caches Cache names to show metrics for.
 */
class VisorCacheSizeSeries(nids: Seq[UUID], caches: Seq[String], prefGroup: String, chartPrefName: String)
    extends VisorCacheSeries(nids, caches) {
    @impl val name = "Size"
    @impl val tooltip = xmlElementToString(
        <html>Number Of <b>All Cache Entries</b><br/>For Selected or All Caches</html>
    )

    @impl val style: ChartStyle = VisorChartDefaults.CACHE_SIZE_SERIES_STYLE

    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGroup, chartPrefName, "size")
    @impl def crosshair = (x: Double, y: Double) => {
        (
            VisorChartDefaults.formatTipTime(x.toLong),
            "Number Of {All Cache Entries:b}: " + y.round
        )
    }

    @impl protected def metric(cache: VisorCache) = cache.size.toDouble
}

/**
 * Near cache size series.
 *
 * @param nids Cache nodes.
 * @param caches Cache names to show metrics for.
 */
class VisorCacheNearSizeSeries(nids: Seq[UUID], caches: Seq[String], prefGroup: String, chartPrefName: String)
    extends VisorCacheSeries(nids, caches) {
    @impl val name = "Near Size"
    @impl val tooltip = xmlElementToString(
        <html>Number Of <b>All Entries In Near Cache</b><br/>For Selected or All Caches</html>
    )

    @impl val style: ChartStyle = VisorChartDefaults.CACHE_NEAR_SIZE_SERIES_STYLE

    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGroup, chartPrefName, "nearSize")
    @impl def crosshair = (x: Double, y: Double) => {
        (
            VisorChartDefaults.formatTipTime(x.toLong),
            "Number Of {All Entries In Near Cache:b}: " + y.round
        )
    }

    @impl protected def metric(cache: VisorCache) = cache.nearSize.toDouble
}

/**
 * DHT cache size series.
 *
 * @param nids Cache nodes.
 * @param caches Cache names to show metrics for.
 */
class VisorCacheDHTSizeSeries(nids: Seq[UUID], caches: Seq[String], prefGroup: String, chartPrefName: String)
    extends VisorCacheSeries(nids, caches) {
    @impl val name = "DHT Size"
    @impl val tooltip = xmlElementToString(
        <html>Number Of <b>All Entries In DHT Cache</b><br/>For Selected or All Caches</html>
    )

    @impl val style: ChartStyle = VisorChartDefaults.CACHE_DHT_SIZE_SERIES_STYLE

    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGroup, chartPrefName, "dhtSize")
    @impl def crosshair = (x: Double, y: Double) => {
        (
            VisorChartDefaults.formatTipTime(x.toLong),
            "Number Of {All Entries In DHT Cache:b}: " + y.round
        )
    }

    @impl protected def metric(cache: VisorCache) = cache.dhtSize.toDouble
}

/**
 * Primary cache size series.
 *
 * @param nids Cache nodes.
 * @param caches Cache names to show metrics for.
 */
class VisorCachePrimarySizeSeries(nids: Seq[UUID], caches: Seq[String], prefGroup: String, chartPrefName: String)
    extends VisorCacheSeries(nids, caches) {
    @impl val name = "Primary Size"
    @impl val tooltip = xmlElementToString(
        <html>Number Of <b>Primary Entries In The Cache</b><br/>For Selected or All Caches</html>
    )

    @impl val style: ChartStyle = VisorChartDefaults.CACHE_PRIMARY_SIZE_SERIES_STYLE

    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGroup, chartPrefName, "primarySize")
    @impl def crosshair = (x: Double, y: Double) => {
        (
            VisorChartDefaults.formatTipTime(x.toLong),
            "Number Of {Primary Entries In The Cache:b}: " + y.round
        )
    }

    @impl protected def metric(cache: VisorCache) = cache.primarySize.toDouble
}

/**
 * Swap keys series.
 *
 * @param nids Cache nodes.
 * @param caches Cache names to show metrics for.
 */
class VisorCacheSwapKeysSeries(nids: Seq[UUID], caches: Seq[String], prefGroup: String, chartPrefName: String)
    extends VisorCacheSeries(nids, caches) {
    @impl val name = "Swap Keys"
    @impl val tooltip = xmlElementToString(
        <html>Number Of <b>Swap Entries</b><br/>For Selected or All Caches</html>
    )

    @impl val style: ChartStyle = VisorChartDefaults.CACHE_SWAP_SIZE_SERIES_STYLE

    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGroup, chartPrefName, "swapSize")
    @impl def crosshair = (x: Double, y: Double) => {
        (
            VisorChartDefaults.formatTipTime(x.toLong),
            "Number Of {Swap Entries:b}: " + y.round
        )
    }

    @impl protected def metric(cache: VisorCache) = cache.swapKeys.toDouble
}
