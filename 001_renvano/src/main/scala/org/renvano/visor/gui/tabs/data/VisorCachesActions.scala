/*
 * Entry points for the actions on the selected caches and nodes. Most methods ask the user first
 * with VisorMessageBox.ask and, only after a yes, pass the node IDs, cache names and parent window
 * to a dialog's openFor. Load, partitions, config and the SQL viewer open at once without asking.
 * Clear takes the longest path: it pairs nodes with caches from the model's per-node cache map,
 * then asks for extra confirmation when a selected name backs GGFS or Mongo on a selected node. No
 * state is kept between calls.
 */
package org.renvano.visor.gui.tabs.data

import org.renvano.visor.gui.tabs.data.clear.VisorClearCachesDialog
import org.renvano.visor.gui.tabs.data.compact.VisorCompactCachesDialog
import org.renvano.visor.gui.tabs.data.config.VisorCacheConfigurationDialog
import org.renvano.visor.gui.tabs.data.load.VisorLoadCachesDialog
import org.renvano.visor.gui.tabs.data.partitions.VisorCachePartitionsDialog
import org.renvano.visor.gui.tabs.data.preload.VisorPreloadCachesDialog
import org.renvano.visor.gui.tabs.data.swap.VisorSwapBackupCachesDialog
import org.renvano.visor.gui.{VisorGuiManager, VisorGuiUtils}
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.model.data.VisorCache
import org.renvano.visor.gui.msgbox.VisorMessageBox

import java.awt._
import java.util.UUID
import scala.collection.mutable.ArrayBuffer

/**
 * Contains actions enabled for caches.
 */
object VisorCachesActions {
    // Common actions tooltips.
    final val DFLT_KEYS_TOOLTIP =
        "<br>For PARTITIONED Cache: All <b>Primary</b> And <b>Backup</b> Keys" +
        "\n        <br>For LOCAL And REPLICATED Cache: All Keys (Including Keys With Null Values)"

    /**
     * The leading <html> makes Swing render the tags. Swing collapses the newline and spaces
     * inside the literal, so only <br> breaks the line.
     */
    final val MEM_SIZE_TOOLTIP =
        "<html><b>Total Memory Size On Selected Nodes" +
        "\n        <br>See Preferences / Cache Size Sampling For Details</b>"

    final val ENTRY_MEM_SIZE_TOOLTIP =
        "<html><b>Average Entry Memory Size On Selected Nodes" +
        "\n        <br>See Preferences / Cache Size Sampling For Details</b>"

    final val TOTAL_SIZE_TOOLTIP = "<html><b>Total Cache Size On Selected Nodes</b>"

    /**
     * Swap backups for selected caches.
     *
     * @param nids Selected nodes.
     * @param names Selected caches
     * @param win Parent window.
     */
    def swapBackups(nids: Seq[UUID], names: Seq[String], win: Window) {
        // Only names is asserted here; nids goes to the dialog unchecked.
        assert(names != null)

        if (VisorMessageBox.ask(win, "Swap Backups For Selected Caches", "Are you sure you want to swap backups for " + format(names.size) + "?"))
            VisorSwapBackupCachesDialog.openFor(nids, names, win)
    }

    /**
     * Compact selected caches.
     *
     * @param nids Node IDs to compact caches on.
     * @param names Names of caches to compact.
     * @param win Parent window.
     */
    def compact(nids: Seq[UUID], names: Seq[String], win: Window) {
        assert(names != null)

        // The prompt text has no space after "compact". The private format helper supplies one,
        // because it starts with a space, so three caches read as "compact <b>3</b>" followed by
        // the plural word.
        if (VisorMessageBox.ask(win, "Compact Selected Caches", "Are you sure you want to compact" + format(names.size) + "?"))
            VisorCompactCachesDialog.openFor(nids, names, win)
    }

    /**
     * Clear selected caches.
     *
     * @param nids Selected nodes.
     * @param names Selected caches
     * @param win Parent window.
     */
    def clear(nids: Seq[UUID], names: Seq[String], win: Window) {
        assert(nids != null)
        assert(names != null)

        // If either selection is empty, the user gets a warning and no dialog or prompt follows.
        if (nids.isEmpty || names.isEmpty) {
            VisorMessageBox.wtf(win, "Nothing to clear.")
        }
        else {
            // Each row pairs a selected node with one of its caches whose name is selected. For
            // example, if nodes A and B are selected with names [x], A holds x and y, and B holds
            // only y, then rows is [(A, x)]. Names the model does not know produce no row.
            val rows = ArrayBuffer.empty[(UUID, VisorCache)]

            VisorGuiModel.cindy.caches.foreach(entry => {
                val nid = entry._1

                if (nids.contains(nid)) {
                    // Selected node.
                    val caches = entry._2

                    caches.foreach(c => if (names.contains(c.name))
                        // Selected cache.
                        rows += nid -> c)
                }
            })

            // The count in this prompt is the number of selected names, not the number of rows
            // built above.
            if (VisorMessageBox.ask(win, "Clear Selected Caches", "Are you sure you want to clear" + format(names.size) + "?")) {
                // nodeConfig gives an Option; dropping the empty ones lets the .get calls below
                // run without failing on nodes that have no config.
                val nodes = nids.map(VisorGuiModel.cindy.nodeConfig).filter(_.nonEmpty)

                // Gathers the data and meta cache names of every GGFS on these nodes and keeps
                // only the selected ones.
                val ggfsCaches =
                    nodes.flatMap(_.get.ggfss)
                    .flatMap(g => Seq(g.dataCacheName(), g.metaCacheName()))
                    .toSet
                    .intersect(names.toSet)

                // For Mongo, this gathers the default data cache, the meta cache and every value
                // in the named data cache map, then keeps only the selected ones.
                val mongoCaches =
                    nodes.flatMap(_.get.mongo)
                    .flatMap(g => Seq(g.defaultDataCacheName(), g.metaCacheName()) ++ g.dataCacheNames().values.toSet.toSeq)
                    .toSet
                    .intersect(names.toSet)

                // Each extra prompt appears only when its set is non-empty, and it says "cache" or
                // "caches" by set size. Because && short-circuits, declining the GGFS prompt skips
                // the Mongo prompt, and nothing is cleared.
                if ((ggfsCaches.isEmpty ||
                    VisorMessageBox.confirm(win, "Clear GGFS Caches", "Are you sure you want to clear following " +
                        (if (ggfsCaches.size > 1) "caches" else "cache") + ":" +
                        ggfsCaches.map(s => "<li>" + s + "</li>").mkString("<b><ul>", "", "</ul></b>") +
                        "This will effectively destroy GGFS file systems.")) &&

                    (mongoCaches.isEmpty ||
                        VisorMessageBox.confirm(win, "Clear Mongo Caches", "Are you sure you want to clear following " +
                        (if (mongoCaches.size > 1) "caches" else "cache") + ":" +
                        mongoCaches.map(s => "<li>" + s + "</li>").mkString("<b><ul>", "", "</ul></b>") +
                        "This will effectively destroy Mongo database."))) {
                    // The dialog receives only the node-cache pairs, not the original nids and
                    // names.
                    VisorClearCachesDialog.openFor(rows.toSeq, win)
                }
            }
        }
    }

    /**
     * Preload selected caches.
     *
     * @param nids Selected nodes.
     * @param names Selected caches
     * @param win Parent window.
     */
    def preload(nids: Seq[UUID], names: Seq[String], win: Window) {
        assert(names != null)

        if (VisorMessageBox.ask(win, "Preload Selected Caches", "Are you sure you want to preload" + format(names.size) + "?"))
            VisorPreloadCachesDialog.openFor(nids, names, win)
    }

    /**
     * Load data into selected caches.
     *
     * @param nids Selected nodes.
     * @param names Selected caches
     * @param win Parent window.
     */
    def load(nids: Seq[UUID], names: Seq[String], win: Window) {
        assert(names != null)

        // Loading asks for no confirmation; the dialog opens at once.
        VisorLoadCachesDialog.openFor(nids, names, win)
    }

    /**
     * Show partitions dialog.
     *
     * @param name Name of the cache.
     * @param win Parent window.
     */
    def partitions(name: String, win: Window) = {
        assert(name != null)

        // The partitions dialog works on one cache name and gets no node IDs.
        VisorCachePartitionsDialog.openFor(name, win)
    }

    /**
     * Show cache configuration dialog.
     *
     * @param name Name of the cache.
     * @param nid Node ID.
     * @param win Parent window.
     */
    def config(name: String, nid: Option[UUID], win: Window) = {
        // Nothing is asserted here; the optional node ID is passed through unchanged.
        VisorCacheConfigurationDialog.openFor(name, nid, win)
    }

    /**
     * Open new node sql viewer.
     *
     * @param nids Node IDs to open SQL viewer on.
     * @param name Name of the cache.
     */
    def openSqlViewer(nids: Seq[UUID], name: String) {
        assert(name != null)

        // This opens a tab in the main frame rather than a dialog, so no parent window is needed.
        VisorGuiManager.frame.openSqlViewerTab(nids, name)
    }

    /**
      * Reset metrics.
      *
      * @param names Names of caches to reset metrics for.
      * @param win Parent window.
      */
    def resetMetrics(names: Seq[String], win: Window) {
        // The prompt shows no cache count, and names is not asserted before it reaches the dialog.
        if (VisorMessageBox.ask(win, "Reset Metrics", "Are you sure you want to reset cache metrics?"))
            VisorCacheResetMetricsDialog.openFor(names, win)
    }

    /**
     * Formats number of caches for confirmation messages.
     *
     * @param cnt Number of caches.
     */
    private[this] def format(cnt: Int): String = " <b>" + cnt + "</b> " + VisorGuiUtils.plural(cnt, "cache", "caches")
}
