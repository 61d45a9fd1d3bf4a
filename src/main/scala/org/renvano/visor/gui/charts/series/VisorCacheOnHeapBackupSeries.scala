package org.renvano.visor.gui.charts.series

import java.util.UUID

import com.jidesoft.chart.style.ChartStyle
import org.apache.ignite.internal.util.scala.impl
import org.apache.ignite.internal.visor.cache.VisorCache
import org.renvano.visor.gui.VisorFormat
import org.renvano.visor.gui.charts.VisorChartDefaults

/**
 * On-heap cache backup size series.
 */
class VisorCacheOnHeapBackupSeries(nids: Seq[UUID], caches: Seq[String], prefGrp: String, chartPrefName: String)
    extends VisorCacheSeries(nids.toSet, caches.toSet) {
    @impl val name = "On-Heap Backup Size"
    @impl val tooltip =
        <html>Number Of <b>Backup Entries In Cache</b><br/>For Selected Or All Caches</html>
    
    @impl val style: ChartStyle = VisorChartDefaults.CACHE_ON_HEAP_BACKUP_SIZE_SERIES_STYLE
    
    @impl def selectedPrefName: String = "%s.%s.%s.selected".format(prefGrp, chartPrefName, "backupSize")
    
    @impl def crosshair = (x: Double, y: Double) => {
        val xs = VisorChartDefaults.formatTipTime(x)
        val ys = "Number Of {On-Heap Backup Entries:b}: " + VisorFormat.number(y.round)
        
        (xs, ys)
    }

    /**
     * Extracts metric value from cache.
     *
     * @param cache Cache to take metric data from.
     * @return Value of metric.
     */
    @impl protected def metric(cache: VisorCache): Long = cache.getBackupSize
}
