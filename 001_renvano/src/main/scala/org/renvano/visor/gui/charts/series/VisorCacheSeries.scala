package org.renvano.visor.gui.charts.series

import java.util.UUID

import com.jidesoft.chart.model.{ChartPoint, Chartable}
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils.xmlElementToString
import org.renvano.visor.gui.charts.VisorChartDefaults.{formatTipTime, CACHE_DHT_SIZE_SERIES_STYLE, CACHE_NEAR_SIZE_SERIES_STYLE, CACHE_PRIMARY_SIZE_SERIES_STYLE, CACHE_SIZE_SERIES_STYLE, CACHE_SWAP_SIZE_SERIES_STYLE}
import org.renvano.visor.gui.charts.timeline.VisorTimeLineChartSeries
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.model.data.VisorCache
import scala.math._

/**
 * ==Overview==
 * Provides abstract chart series for cache sizes.
 *
 * @param nids Universe node ids.
 * @param caches Universe cache names.
 */
abstract class VisorCacheSeries(
    nids: Seq[UUID],
    caches: Seq[String]
) extends VisorTimeLineChartSeries {
    assert(nids != null)
    assert(caches != null)

    /**
     * @param cache Cache to get metric from.
     * @return Keys metric of the cache.
     */
    protected def metric(cache: VisorCache): Double

    @impl def latestPoint: Chartable = {
        val last = VisorGuiModel.cindy.cacheLastMetrics

        var x = 0L
        var y = 0d

        for (nid <- nids; (tm, m) <- last; cacheSeq <- m.get(nid); cache <- cacheSeq if caches.contains(cache.name)) {
            x = max(x, tm)

            y += metric(cache)
        }

        new ChartPoint(x, y)
    }

    @impl def rangePoints(min: Double, max: Double) = {
        assert(max >= min)

        var seq = IndexedSeq.empty[Chartable]

        val hist = VisorGuiModel.cindy.cacheHistoryByTime

        hist.mutex.synchronized {
            for (kv <- hist if kv._1 >= min && kv._1 <= max) {
                val x = kv._1

                var y = 0d

                for (nid <- nids; cacheSeq <- kv._2.get(nid); cache <- cacheSeq if caches.contains(cache.name))
                    y += metric(cache)

                seq = seq :+ new ChartPoint(x, y)
            }
        }

        seq
     }
}

/**
 * Cache size series implementation.
 *
 * @param nids Universe node ids.
 * @param caches Universe cache names.
 * @param prefGroup Preferences group.
 * @param chartPrefName Preferences key.
 */
class VisorCacheSizeSeries (
    nids: Seq[UUID],
    caches: Seq[String],
    prefGroup: String ,
    chartPrefName: String) extends VisorCacheSeries(nids, caches) {
    /** Name of this series. */
    @impl val name = "Size"

    /** Tool tip for this series. */
    @impl val tooltip = xmlElementToString(
        <html>
            <b>Number</b> Of All Cache Entries<br/>
            For Selected or All Caches
        </html>
    )

    /** Style of this series. */
    @impl val style = CACHE_SIZE_SERIES_STYLE

    /** Preferences key for the series selected state. */
    @impl def selectedPrefName = "%s.%s.%s.selected" format(prefGroup, chartPrefName, "size")

    /** Converts series values to string for chart crosshair. */
    @impl def crosshair = (x: Double, y: Double) => {
        val time = formatTipTime(x.toLong)
        val value = y.round

        (time, "Size: " + value)
    }

    @impl override protected def metric(cache: VisorCache): Double = cache.size
}

/**
 * Cache near size series implementation.
 *
 * @param nids Universe node ids.
 * @param caches Universe cache names.
 * @param prefGroup Preferences group.
 * @param chartPrefName Preferences key.
 */
class VisorCacheNearSizeSeries (
    nids: Seq[UUID],
    caches: Seq[String],
    prefGroup: String ,
    chartPrefName: String
) extends VisorCacheSeries(nids, caches) {
    /** Name of this series. */
    @impl val name = "Near Size"

    /** Tool tip for this series. */
    @impl val tooltip = xmlElementToString(
        <html>
            <b>Number</b> Of All Entries In Near Cache<br/>
            For Selected or All Caches
        </html>
    )

    /** Style of this series. */
    @impl val style = CACHE_NEAR_SIZE_SERIES_STYLE

    /** Preferences key for the series selected state. */
    @impl def selectedPrefName = "%s.%s.%s.selected" format(prefGroup, chartPrefName, "nearSize")

    /** Converts series values to string for chart crosshair. */
    @impl def crosshair = (x: Double, y: Double) => {
        val time = formatTipTime(x.toLong)
        val value = y.round

        (time, "Near size: " + value)
    }

    @impl override protected def metric(cache: VisorCache): Double = cache.nearSize
}

/**
 * DHT size series implementation.
 *
 * @param nids Universe node ids.
 * @param caches Universe cache names.
 * @param prefGroup Preferences group.
 * @param chartPrefName Preferences key.
 */
class VisorCacheDHTSizeSeries (
    nids: Seq[UUID],
    caches: Seq[String],
    prefGroup: String ,
    chartPrefName: String
) extends VisorCacheSeries(nids, caches) {
    /** Name of this series. */
    @impl val name = "DHT Size"

    /** Tool tip for this series. */
    @impl val tooltip = xmlElementToString(
        <html>
            <b>Number</b> Of All Entries In DHT Cache<br/>
            For Selected or All Caches
        </html>
    )

    /** Style of this series. */
    @impl val style = CACHE_DHT_SIZE_SERIES_STYLE

    /** Preferences key for the series selected state. */
    @impl def selectedPrefName = "%s.%s.%s.selected" format(prefGroup, chartPrefName, "dhtSize")

    /** Converts series values to string for chart crosshair. */
    @impl def crosshair = (x: Double, y: Double) => {
        val time = formatTipTime(x.toLong)
        val value = y.round

        (time, "DHT size: " + value)
    }

    @impl override protected def metric(cache: VisorCache): Double = cache.dhtSize
}

/**
 * Primary size series implementations.
 *
 * @param nids Universe node ids.
 * @param caches Universe cache names.
 * @param prefGroup Preferences group.
 * @param chartPrefName Preferences key.
 */
class VisorCachePrimarySizeSeries (
    nids: Seq[UUID],
    caches: Seq[String],
    prefGroup: String ,
    chartPrefName: String
) extends VisorCacheSeries(nids, caches) {
    /** Name of this series. */
    @impl val name = "Primary Size"

    /** Tool tip for this series. */
    @impl val tooltip = xmlElementToString(
        <html>
            <b>Number</b> Of Primary Entries In The Cache<br/>
            For Selected or All Caches
        </html>
    )

    /** Style of this series. */
    @impl val style = CACHE_PRIMARY_SIZE_SERIES_STYLE

    /** Preferences key for the series selected state. */
    @impl def selectedPrefName = "%s.%s.%s.selected" format(prefGroup, chartPrefName, "primarySize")

    /** Converts series values to string for chart crosshair. */
    @impl def crosshair = (x: Double, y: Double) => {
        val time = formatTipTime(x.toLong)
        val value = y.round

        (time, "Primary size: " + value)
    }

    @impl override protected def metric(cache: VisorCache): Double = cache.primarySize
}

/**
 * Swap size series implementation.
 *
 * @param nids Universe node ids.
 * @param caches Universe cache names.
 * @param prefGroup Preferences group.
 * @param chartPrefName Preferences key.
 */
class VisorCacheSwapKeysSeries (
    nids: Seq[UUID],
    caches: Seq[String],
    prefGroup: String ,
    chartPrefName: String) extends VisorCacheSeries(nids, caches) {
    /** Name of this series. */
    @impl val name = "Swap Keys"

    /** Tool tip for this series. */
    @impl val tooltip = xmlElementToString(
        <html>
            <b>Number</b> Of Swap Entries<br/>
            For Selected or All Caches
        </html>
    )

    /** Style of this series. */
    @impl val style = CACHE_SWAP_SIZE_SERIES_STYLE

    /** Preferences key for the series selected state. */
    @impl def selectedPrefName = "%s.%s.%s.selected" format(prefGroup, chartPrefName, "swapSize")

    /** Converts series values to string for chart crosshair. */
    @impl def crosshair = (x: Double, y: Double) => {
        val time = formatTipTime(x.toLong)
        val value = y.round

        (time, "Swap Keys: " + value)
    }

    @impl override protected def metric(cache: VisorCache): Double = cache.swapKeys
}
