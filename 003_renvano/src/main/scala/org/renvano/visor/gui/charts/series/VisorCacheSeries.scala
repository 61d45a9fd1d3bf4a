package org.renvano.visor.gui.charts.series

import java.util.UUID

import com.jidesoft.chart.model.{ChartPoint, Chartable}
import com.jidesoft.chart.style.ChartStyle
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.charts.VisorChartDefaults
import org.renvano.visor.gui.charts.timeline.VisorTimeLineChartSeries
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.model.data.VisorCache
import org.renvano.visor.gui.VisorGuiUtils.xmlElementToString

/**
 * Abstract cache series in timeline-based chart.
 *
 * @param nids Cache nodes.
 * @param caches Cache names.
 */
abstract class VisorCacheSeries(
    nids: Seq[UUID],
    caches: Seq[String]
) extends VisorTimeLineChartSeries {
    assert(nids != null)
    assert(caches != null)

    @impl def latestPoint: Chartable = {
        val last = VisorGuiModel.cindy.cacheLastMetrics

        var x = 0L
        var y = 0.0

        for (nid <- nids)
            for ((tm, m) <- last; cacheSeq <- m.get(nid); cache <- cacheSeq if caches.contains(cache.name)) {
                x = math.max(x, tm)

                y += metric(cache)
            }

        new ChartPoint(x.toDouble, y)
    }

    @impl def rangePoints(min: Double, max: Double): IndexedSeq[Chartable] = {
        assert(max >= min)

        var seq: IndexedSeq[Chartable] = IndexedSeq.empty[Chartable]

        val hist = VisorGuiModel.cindy.cacheHistoryByTime

        // Synchronize access to shared visor model data structure.
        hist.mutex.synchronized {
            for (kv <- hist if kv._1 >= min && kv._1 <= max) {
                val x = kv._1

                var y = 0.0

                for (nid <- nids; cacheSeq <- kv._2.get(nid); cache <- cacheSeq if caches.contains(cache.name))
                    y += metric(cache)

                seq :+= new ChartPoint(x.toDouble, y)
            }
        }

        seq
    }

    /**
     * Abstract method that should extract metric value from suitable cache.
     *
     * @param cache Node cache which should contain metric.
     */
    protected def metric(cache: VisorCache): Double
}

/**
 * Chart series showing cache size.
 *
 * @param nids Cache nodes.
 * @param caches Cache names.
 * @param prefGroup Preferences group.
 * @param chartPrefName Chart name to build preference name
 */
class VisorCacheSizeSeries(nids: Seq[UUID], caches: Seq[String], prefGroup: String, chartPrefName: String)
    extends VisorCacheSeries(nids, caches) {
    /** Series name */
    @impl val name = "Size"

    /** Series description. */
    @impl val tooltip = xmlElementToString(<html><b>Number</b> Of All Cache Entries<br/>For Selected or All Caches</html>)

    /** Series style. */
    @impl val style: ChartStyle = VisorChartDefaults.CACHE_SIZE_SERIES_STYLE

    /** Preference name to store series state. */
    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGroup, chartPrefName, "size")

    /** Crosshair generator function. */
    @impl def crosshair = (x: Double, y: Double) => (VisorChartDefaults.formatTipTime(x.toLong), "Size: " + y.round)

    /**
     * Extract metric value from suitable cache.
     *
     * @param cache Node cache which should contain metric.
     */
    @impl override protected def metric(cache: VisorCache): Double = cache.size
}

/**
 * Chart series showing cache near size.
 *
 * @param nids Cache nodes.
 * @param caches Cache names.
 * @param prefGroup Preferences group.
 * @param chartPrefName Chart name to build preference name
 */
class VisorCacheNearSizeSeries(nids: Seq[UUID], caches: Seq[String], prefGroup: String, chartPrefName: String)
    extends VisorCacheSeries(nids, caches) {
    /** Series name */
    @impl val name = "Near Size"

    /** Series description. */
    @impl val tooltip = xmlElementToString(<html><b>Number</b> Of All Entries In Near Cache<br/>For Selected or All Caches</html>)

    /** Series style. */
    @impl val style = VisorChartDefaults.CACHE_NEAR_SIZE_SERIES_STYLE

    /** Preference name to store series state. */
    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGroup, chartPrefName, "nearSize")

    /** Crosshair generator function. */
    @impl def crosshair = (x: Double, y: Double) => (VisorChartDefaults.formatTipTime(x.toLong), "Near size: " + y.round)

    /**
     * Extract metric value from suitable cache.
     *
     * @param cache Node cache which should contain metric.
     */
    @impl override protected def metric(cache: VisorCache): Double = cache.nearSize
}

/**
 * Chart series showing cache DHT size.
 *
 * @param nids Cache nodes.
 * @param caches Cache names.
 * @param prefGroup Preferences group.
 * @param chartPrefName Chart name to build preference name
 */
class VisorCacheDHTSizeSeries(nids: Seq[UUID], caches: Seq[String], prefGroup: String, chartPrefName: String)
    extends VisorCacheSeries(nids, caches) {
    /** Series name */
    @impl val name = "DHT Size"

    /** Series description. */
    @impl val tooltip = xmlElementToString(<html><b>Number</b> Of All Entries In DHT Cache<br/>For Selected or All Caches</html>)

    /** Series style. */
    @impl val style = VisorChartDefaults.CACHE_DHT_SIZE_SERIES_STYLE

    /** Preference name to store series state. */
    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGroup, chartPrefName, "dhtSize")

    /** Crosshair generator function. */
    @impl def crosshair = (x: Double, y: Double) => (VisorChartDefaults.formatTipTime(x.toLong), "DHT size: " + y.round)

    /**
     * Extract metric value from suitable cache.
     *
     * @param cache Node cache which should contain metric.
     */
    @impl override protected def metric(cache: VisorCache): Double = cache.dhtSize
}

/**
 * Chart series showing cache primary size.
 *
 * @param nids Cache nodes.
 * @param caches Cache names.
 * @param prefGroup Preferences group.
 * @param chartPrefName Chart name to build preference name
 */
class VisorCachePrimarySizeSeries(nids: Seq[UUID], caches: Seq[String], prefGroup: String, chartPrefName: String)
    extends VisorCacheSeries(nids, caches) {
    /** Series name */
    @impl val name = "Primary Size"

    /** Series description. */
    @impl val tooltip = xmlElementToString(<html><b>Number</b> Of Primary Entries In The Cache<br/>For Selected or All Caches</html>)

    /** Series style. */
    @impl val style = VisorChartDefaults.CACHE_PRIMARY_SIZE_SERIES_STYLE

    /** Preference name to store series state. */
    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGroup, chartPrefName, "primarySize")

    /** Crosshair generator function. */
    @impl def crosshair = (x: Double, y: Double) => (VisorChartDefaults.formatTipTime(x.toLong), "Primary size: " + y.round)

    /**
     * Extract metric value from suitable cache.
     *
     * @param cache Node cache which should contain metric.
     */
    @impl override protected def metric(cache: VisorCache): Double = cache.primarySize
}

/**
 * Chart series showing cache swap keys.
 *
 * @param nids Cache nodes.
 * @param caches Cache names.
 * @param prefGroup Preferences group.
 * @param chartPrefName Chart name to build preference name
 */
class VisorCacheSwapKeysSeries(nids: Seq[UUID], caches: Seq[String], prefGroup: String, chartPrefName: String)
    extends VisorCacheSeries(nids, caches) {
    /** Series name */
    @impl val name = "Swap Keys"

    /** Series description. */
    @impl val tooltip = xmlElementToString(<html><b>Number</b> Of Swap Entries<br/>For Selected or All Caches</html>)

    /** Series style. */
    @impl val style = VisorChartDefaults.CACHE_SWAP_SIZE_SERIES_STYLE

    /** Preference name to store series state. */
    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGroup, chartPrefName, "swapSize")

    /** Crosshair generator function. */
    @impl def crosshair = (x: Double, y: Double) => (VisorChartDefaults.formatTipTime(x.toLong), "Swap Keys: " + y.round)

    /**
     * Extract metric value from suitable cache.
     *
     * @param cache Node cache which should contain metric.
     */
    @impl override protected def metric(cache: VisorCache): Double = cache.swapKeys
}
