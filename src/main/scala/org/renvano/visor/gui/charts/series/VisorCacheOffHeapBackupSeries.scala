package org.renvano.visor.gui.charts.series

import java.util.UUID

import org.apache.ignite.internal.util.scala.impl
import org.renvano.visor.gui.charts.VisorChartDefaults
import VisorChartDefaults._
import org.renvano.visor.gui.model.data.VisorCacheWrapper
import org.renvano.visor.gui.VisorFormat

/**
 * Visor off-heap backups size series implementation.
 *
 * @param nids Collections of node IDs.
 * @param caches Selected caches.
 * @param prefGrp Preferences group part.
 * @param chartPrefName Chart name part.
 */
class VisorCacheOffHeapBackupSeries(
    private[this] val nids: Set[UUID],
    private[this] val caches: Set[String],
    private[this] val prefGrp: String,
    private[this] val chartPrefName: String
) extends VisorCacheSeries(nids, caches) {
    @impl val name = "Off-Heap Backup Size"

    @impl val tooltip =
        <html>Number Of <b>Off-Heap Backup Entries</b><br/>For Selected Or All Caches</html>

    @impl val style = CACHE_OFF_HEAP_BACKUP_SIZE_SERIES_STYLE

    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGrp, chartPrefName, "offHeapBackupCount")

    /**
     * @return Crosshair formatter.
     */
    @impl def crosshair: (Double, Double) => (String, String) = {
        (x, y) => (formatTipTime(x), "Number Of {Off-Heap Backup Entries:b}: " + VisorFormat.number(y.round))
    }

    /**
     * @param cache Cache data object.
     * @return Base metric value.
     */
    @impl protected def metric(cache: VisorCacheWrapper): Long = cache.offHeapBackupEntriesCount()
}
