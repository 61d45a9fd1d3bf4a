/*
 * Entry points for the caches tab commands. Each takes the selected node IDs and/or cache names
 * plus a parent window. It either asks a yes/no question and then opens the matching operation
 * dialog, or opens a dialog or the SQL viewer tab directly. Swap backups, compact, clear, preload
 * and reset metrics ask first; load, partitions, config and the SQL viewer do not. The object also
 * holds HTML tooltip texts for cache table columns.
 */
package org.renvano.visor.gui.tabs.data

import org.renvano.visor.gui.tabs.data.preload.VisorPreloadCachesDialog
import java.awt.Window
import org.renvano.visor.gui.VisorGuiManager
import org.renvano.visor.gui.tabs.data.load.VisorLoadCachesDialog
import java.util.UUID
import org.renvano.visor.gui.tabs.data.clear.VisorClearCachesDialog
import org.renvano.visor.gui.tabs.data.config.VisorCacheConfigurationDialog
import org.renvano.visor.gui.msgbox.VisorMessageBox
import org.renvano.visor.gui.tabs.data.partitions.VisorCachePartitionsDialog
import org.renvano.visor.gui.tabs.data.compact.VisorCompactCachesDialog
import org.renvano.visor.gui.tabs.data.swap.VisorSwapBackupCachesDialog

/**
 * Caches tab actions.
 */
object VisorCachesActions {
    /**
     * Show confirmation dialog and launch swap backups to selected caches.
     *
     * @param nids Selected nodes IDs.
     * @param names Selected caches names.
     * @param win Parent window.
     */
    def swapBackups(nids: Seq[UUID], names: Seq[String], win: Window) {
        // Only the names are checked here; the node IDs are passed on as given.
        assert(names != null)

        // The count is shown in bold by format, so one name yields "1 cache" and three yield "3
        // caches".
        if (VisorMessageBox.ask(win, "Swap Backups For Selected Caches",
                "Are you sure you want to swap backups for " + format(names.size) + "?")) {
            // Runs only on a yes answer; declining leaves everything unchanged.
            VisorSwapBackupCachesDialog.openFor(nids, names, win)
        }
    }

    /**
     * Show confirmation dialog and launch compacting of selected caches.
     *
     * @param nids Selected nodes IDs.
     * @param names Selected caches names.
     * @param win Parent window.
     */
    def compact(nids: Seq[UUID], names: Seq[String], win: Window) {
        assert(names != null)

        // format begins with a space, so the message reads "compact <b>2</b> caches?" even though
        // "compact" has no trailing space.
        if (VisorMessageBox.ask(win, "Compact Selected Caches", "Are you sure you want to compact" + format(names.size) + "?")) {
            VisorCompactCachesDialog.openFor(nids, names, win)
        }
    }

    /**
     * Show confirmation dialog and launch cleaning of selected caches.
     *
     * @param nids Selected nodes IDs.
     * @param names Selected caches names.
     * @param win Parent window.
     */
    def clear(nids: Seq[UUID], names: Seq[String], win: Window) {
        assert(names != null)

        // Same pattern: the clear dialog opens only after the user confirms.
        if (VisorMessageBox.ask(win, "Clear Selected Caches", "Are you sure you want to clear" + format(names.size) + "?")) {
            VisorClearCachesDialog.openFor(nids, names, win)
        }
    }

    /**
     * Show confirmation dialog and launch preloading of selected caches.
     *
     * @param nids Selected nodes IDs.
     * @param names Selected caches names.
     * @param win Parent window.
     */
    def preload(nids: Seq[UUID], names: Seq[String], win: Window) {
        assert(names != null)

        // Preloading likewise waits for confirmation before its dialog opens.
        if (VisorMessageBox.ask(win, "Preload Selected Caches", "Are you sure you want to preload" + format(names.size) + "?")) {
            VisorPreloadCachesDialog.openFor(nids, names, win)
        }
    }

    /**
     * Show confirmation dialog and launch loading of selected caches.
     *
     * @param nids Selected nodes IDs.
     * @param names Selected caches names.
     * @param win Parent window.
     */
    def load(nids: Seq[UUID], names: Seq[String], win: Window) {
        assert(names != null)

        // Loading skips the confirmation box, and its dialog opens at once.
        VisorLoadCachesDialog.openFor(nids, names, win)
    }

    /**
     * Show dialog with partitions.
     *
     * @param name Selected cache name.
     * @param win Parent window.
     */
    def partitions(name: String, win: Window) {
        // Takes a single cache name rather than a selection.
        assert(name != null)

        VisorCachePartitionsDialog.openFor(name, win)
    }


    /**
     * Open cache configuration dialog.
     *
     * @param name Selected cache name.
     * @param win Parent window.
     */
    def config(name: String, win: Window) {
        assert(name != null)

        // No confirmation is asked, because this only opens the configuration view for one cache.
        VisorCacheConfigurationDialog.openFor(name, win)
    }

    /**
     * Opens SQL viewer tab
     *
     * @param name Selected cache name.
     * @param nids Selected nodes IDs.
     */
    def openSqlViewer(nids: Seq[UUID], name: String) {
        assert(name != null)

        // Opens a tab in the main frame instead of a dialog, so no parent window is needed.
        VisorGuiManager.frame.openSqlViewerTab(nids, name)
    }

    /**
     * Show confirmation dialog and reset metrics for selected caches.
     *
     * @param names Selected caches names.
     * @param win Parent window.
     */
    def resetMetrics(names: Seq[String], win: Window) {
        // The question carries no cache count, and the names go straight to the reset dialog once
        // the user confirms.
        if (VisorMessageBox.ask(win, "Reset Metrics", "Are you sure you want to reset cache metrics?")) {
            VisorCacheResetMetricsDialog.openFor(names, win)
        }
    }

    /**
     * Format caches count for confirmation message.
     *
     * @param cnt Count.
     * @return Formatted string.
     */
    private def format(cnt: Int): String = " <b>" + cnt + "</b> " + (if (cnt == 1) "cache" else "caches")

    /** Tooltip for `Keys` column */
    final val DFLT_KEYS_TOOLTIP =
        """<br>For PARTITIONED Cache: All <b>Primary</b> And <b>Backup</b> Keys
        <br>For LOCAL And REPLICATED Cache: All Keys (Including Keys With Null Values)"""

    /** Tooltip for `Memory Size` column */
    final val MEM_SIZE_TOOLTIP =
        """<html><b>Total Memory Size On Selected Nodes
        <br>See Preferences / Cache Size Sampling For Details</b>"""

    /** Tooltip for `Entry Memory Size` column */
    final val ENTRY_MEM_SIZE_TOOLTIP =
        """<html><b>Average Entry Memory Size On Selected Nodes
        <br>See Preferences / Cache Size Sampling For Details</b>"""

    /** Tooltip for `Total Size` column */
    final val TOTAL_SIZE_TOOLTIP =
        """<html><b>Total Cache Size On Selected Nodes</b>"""
}
