package org.renvano.visor.gui.tabs.data

import org.renvano.visor.gui.common.VisorActionDialog
import org.renvano.visor.gui.common.table.VisorActionTableModelRow
import java.awt.Window
import java.util.UUID

/**
 * Reset cache metrics dialog.
 *
 * @param caches List of caches to reset metrics.
 * @param win Parent window for modal dialog.
 */
class VisorCacheResetMetricsDialog(
    caches: Seq[String],
    win: Window
) extends VisorActionDialog(
    win,
    new VisorCacheResetMetricsTableModel(caches),
    <html><b>Closes</b> Reset Cache Metrics Dialog</html>,
    "clock_history",
    "Reset Cache Metrics",
    s"Reset Metrics For Caches: {${caches.size}:b}",
    "No Caches To Reset Metrics")

/**
 * Cache metrics reset table row.
 */
private case class VisorCacheResetMetricsRow(cache: String, nid: UUID, ip: String) extends VisorActionTableModelRow

object VisorCacheResetMetricsDialog extends Serializable {
    /**
     * Opens dialog.
     *
     * @param caches List of caches to reset metrics.
     * @param win Parent window.
     */
    def openFor(caches: Seq[String], win: Window) {
        new VisorCacheResetMetricsDialog(caches, win).centerShow()
    }
}
