package org.renvano.visor.gui.charts.series

import org.renvano.visor.gui.charts.timeline.VisorTimeLineChartSeries
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.charts.VisorChartDefaults
import com.jidesoft.chart.model.{Chartable, ChartPoint}
import java.util.UUID
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.grid.cache.GridCacheMode
import org.renvano.visor.gui.model.data.VisorCache
import org.renvano.visor.gui.model.VisorGuiModel

/**
 * Base long series for caches.
 *
 * @param nids Cache projection node IDs.
 * @param caches Cache names.
 */
abstract class VisorCacheSeries(private[this] val nids: Seq[UUID], private[this] val caches: Seq[String])
    extends VisorTimeLineChartSeries {
    assert(nids != null)
    assert(caches != null)
    
    /**
     * Metric value extractor.
     * 
     * @param cache Cache metrics.
     * @return Specific metric value.
     */
    protected def metric(cache: VisorCache): Long
    
    /**
     * Aggregate metrics collected on nodes for same cache.
     *
     * @param mode Cache mode.
     * @param metrics Collection of metrics collected on different nodes.
     * @return Aggregated value.
     */
    protected def aggregate(mode: GridCacheMode, metrics: Iterable[Long]) = metrics.sum
    
    /** Latest data point for this series. */
    @impl def latestPoint: Chartable = {
        val last = VisorGuiModel.cindy.cacheLastMetrics
        var x = VisorGuiModel.cindy.lastUpdate
        var y = 0L
        
        for ((tm, m) <- last) {
            x = math.max(x, tm)

            val metrics = m.filterKeys(id => nids.contains(id)).values.flatten.filter(c => caches.contains(c.name))
            
            metrics.groupBy(_.name).values foreach(cacheMetrics => {
                y += aggregate(cacheMetrics.head.mode, cacheMetrics.map(metric(_)))
            })
        }
        
        new ChartPoint(x, y)
    }
    
    /** Points in given range for this series. */
    @impl def rangePoints(min: Double, max: Double): IndexedSeq[Chartable] = {
        assert(max >= min)

        var seq = IndexedSeq.empty[Chartable]
        val hist = VisorGuiModel.cindy.cacheHistoryByTime
        
        hist.read {
            hist.filter { case (k, _) => k >= min && k <= max } foreach (entry => {
                val (x, m) = entry
                
                var y = 0.0
                
                val metrics = m.filterKeys(id => nids.contains(id)).values.flatten.filter(c => caches.contains(c.name))
                
                metrics.groupBy(_.name).values foreach(cacheMetrics => {
                    y += aggregate(cacheMetrics.head.mode, cacheMetrics.map(metric(_)))
                })
                
                seq = seq :+ new ChartPoint(x, y)
            })
        }
        
        seq
    }
}

/**
 * Cache size chart series.
 *
 * @param nids Cache projection node IDs.
 * @param caches Cache names.
 * @param prefGrp Preferences group.
 * @param chartPrefName Unique part of preference name.
 */
class VisorCacheSizeSeries(
    private[this] val nids: Seq[UUID],
    private[this] val caches: Seq[String],
    private[this] val prefGrp: String,
    private[this] val chartPrefName: String
) extends VisorCacheSeries(nids, caches) {
    // Initial values.
    @impl val name = "Size"
    @impl val tooltip = xmlElementToString(
        <html>Number Of <b>All Cache Entries</b><br/>For Selected Or All Caches</html>
    )
    @impl val style = VisorChartDefaults.CACHE_SIZE_SERIES_STYLE

    /** Preferences unique artifact prefix. */
    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGrp, chartPrefName, "size")

    /** Chart crosshair info. */
    @impl def crosshair = (x: Double, y: Double) => {
        (
            VisorChartDefaults.formatTipTime(x.toLong),
            "Number Of {All Cache Entries:b}: " + y.round
        )
    }
    
    @impl protected def metric(cache: VisorCache) = cache.size
    
    override protected def aggregate(mode: GridCacheMode, metrics: Iterable[Long]) =
        if (mode == GridCacheMode.REPLICATED) metrics.max else metrics.sum
}

/**
 * Cache near size chart series.
 *
 * @param nids Cache projection node IDs.
 * @param caches Cache names.
 * @param prefGrp Preferences group.
 * @param chartPrefName Unique part of preference name.
 */
class VisorCacheNearSizeSeries(
    private[this] val nids: Seq[UUID],
    private[this] val caches: Seq[String],
    private[this] val prefGrp: String,
    private[this] val chartPrefName: String
) extends VisorCacheSeries(nids, caches) {
    // Initial values.
    @impl val name = "Near Size"
    @impl val tooltip = xmlElementToString(
        <html>Number Of <b>All Entries In Near Cache</b><br/>For Selected Or All Caches</html>
    )
    @impl val style = VisorChartDefaults.CACHE_NEAR_SIZE_SERIES_STYLE

    /** Preferences unique artifact prefix. */
    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGrp, chartPrefName, "nearSize")

    /** Chart crosshair info. */
    @impl def crosshair = (x: Double, y: Double) => {
        (
            VisorChartDefaults.formatTipTime(x.toLong),
            "Number Of {All Entries In Near Cache:b}: " + y.round
        )
    }
    
    @impl protected def metric(cache: VisorCache) = cache.nearSize
}

/**
 * Cache DHT size chart series.
 *
 * @param nids Cache projection node IDs.
 * @param caches Cache names.
 * @param prefGrp Preferences group.
 * @param chartPrefName Unique part of preference name.
 */
class VisorCacheDHTSizeSeries(
    private[this] val nids: Seq[UUID],
    private[this] val caches: Seq[String],
    private[this] val prefGrp: String,
    private[this] val chartPrefName: String
) extends VisorCacheSeries(nids, caches) {
    // Initial values.
    @impl val name = "DHT Size"
    @impl val tooltip = xmlElementToString(
        <html>Number Of <b>All Entries In DHT Cache</b><br/>For Selected Or All Caches</html>
    )
    @impl val style = VisorChartDefaults.CACHE_DHT_SIZE_SERIES_STYLE

    /** Preferences unique artifact prefix. */
    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGrp, chartPrefName, "dhtSize")

    /** Chart crosshair info. */
    @impl def crosshair = (x: Double, y: Double) => {
        (
            VisorChartDefaults.formatTipTime(x.toLong),
            "Number Of {All Entries In DHT Cache:b}: " + y.round
        )
    }
    
    @impl protected def metric(cache: VisorCache) = cache.dhtSize
}

/**
 * Cache primary size chart series.
 *
 * @param nids Cache projection node IDs.
 * @param caches Cache names.
 * @param prefGrp Preferences group.
 * @param chartPrefName Unique part of preference name.
 */
class VisorCachePrimarySizeSeries(
    private[this] val nids: Seq[UUID],
    private[this] val caches: Seq[String],
    private[this] val prefGrp: String,
    private[this] val chartPrefName: String
) extends VisorCacheSeries(nids, caches) {
    // Initial values.
    @impl val name = "Primary Size"
    @impl val tooltip = xmlElementToString(
        <html>Number Of <b>Primary Entries In The Cache</b><br/>For Selected Or All Caches</html>
    )
    @impl val style = VisorChartDefaults.CACHE_PRIMARY_SIZE_SERIES_STYLE

    /** Preferences unique artifact prefix. */
    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGrp, chartPrefName, "primarySize")

    /** Chart crosshair info. */
    @impl def crosshair = (x: Double, y: Double) => {
        (
            VisorChartDefaults.formatTipTime(x.toLong),
            "Number Of {Primary Entries In The Cache:b}: " + y.round
        )
    }
    
    @impl protected def metric(cache: VisorCache) = cache.primarySize
}

/**
 * Cache swap keys chart series.
 *
 * @param nids Cache projection node IDs.
 * @param caches Cache names.
 * @param prefGrp Preferences group.
 * @param chartPrefName Unique part of preference name.
 */
class VisorCacheSwapKeysSeries(
    private[this] val nids: Seq[UUID],
    private[this] val caches: Seq[String],
    private[this] val prefGrp: String,
    private[this] val chartPrefName: String
) extends VisorCacheSeries(nids, caches) {
    // Initial values.
    @impl val name = "Swap Keys"
    @impl val tooltip = xmlElementToString(
        <html>Number Of <b>Swap Entries</b><br/>For Selected Or All Caches</html>
    )
    @impl val style = VisorChartDefaults.CACHE_SWAP_SIZE_SERIES_STYLE

    /** Preferences unique artifact prefix. */
    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGrp, chartPrefName, "swapSize")

    /** Chart crosshair info. */
    @impl def crosshair = (x: Double, y: Double) => {
        (
            VisorChartDefaults.formatTipTime(x.toLong),
            "Number Of {Swap Entries:b}: " + y.round
        )
    }
    
    @impl protected def metric(cache: VisorCache) = cache.swapKeys
}
