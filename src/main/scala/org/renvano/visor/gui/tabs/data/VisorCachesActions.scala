/*
 * Turns cache commands chosen in the data tab into GUI flows: most methods ask the user to confirm
 * in a message box, and only on a yes open the dialog that carries out the command for the given
 * node IDs and cache names. Load, partitions, configuration and SQL viewer skip the question and
 * open their dialog or tab directly. Clearing is the most guarded path: it resolves names into
 * per-node cache rows from the model, and when any chosen cache backs a GGFS file system it asks a
 * second, stronger confirmation. The private format helper builds the bold count shown in each
 * question.
 */
package org.renvano.visor.gui.tabs.data

import org.renvano.visor.gui.tabs.data.preload.VisorPreloadCachesDialog
import org.renvano.visor.gui.tabs.data.clear.VisorClearCachesDialog
import org.renvano.visor.gui._
import java.awt.Window
import org.renvano.visor.gui.model.data.VisorCache
import java.util.UUID
import org.renvano.visor.gui.VisorGuiUtils._
import swap.VisorSwapBackupCachesDialog
import partitions.VisorCachePartitionsDialog
import load.VisorLoadCachesDialog
import org.renvano.visor.gui.msgbox.VisorMessageBox
import compact.VisorCompactCachesDialog
import collection.mutable.ArrayBuffer
import config.VisorCacheConfigurationDialog
import org.renvano.visor.gui.model.VisorGuiModel

/**
 * Caches actions.
 */
object VisorCachesActions {
    /**
     * Swap backups for specified caches.
     *
     * @param nids Nodes IDs.
     * @param names Cache names.
     * @param win Parent window.
     */
    def swapBackups(nids: Seq[UUID], names: Seq[String], win: Window) {
        assert(names != null)

        // The dialog opens only when the user answers yes; declining leaves everything as it was.
        if (VisorMessageBox.ask(win, "Swap Backups For Selected Caches",
            "Are you sure you want to swap backups for " + format(names.size) + "?"))
            VisorSwapBackupCachesDialog.openFor(nids, names, win)
    }

    /**
     * Compact entries in specified caches.
     *
     * @param nids Nodes IDs.
     * @param names Cache names.
     * @param win Parent window.
     */
    def compact(nids: Seq[UUID], names: Seq[String], win: Window) {
        assert(names != null)

        // No space follows compact in the literal because format's result begins with one, so for
        // two caches the text reads compact <b>2</b> followed by the word plural chooses for 2.
        if (VisorMessageBox.ask(win, "Compact Selected Caches",
            "Are you sure you want to compact" + format(names.size) + "?"))
            VisorCompactCachesDialog.openFor(nids, names, win)
    }

    /**
     * Clear caches with specified names.
     *
     * @param nids Nodes IDs.
     * @param names Cache names.
     * @param win Parent window.
     */
    def clear(nids: Seq[UUID], names: Seq[String], win: Window) {
        assert(nids != null)
        assert(names != null)

        // An empty node list or name list ends here with a notice, so no question or dialog
        // appears for a clear that would do nothing.
        if (nids.isEmpty || names.isEmpty)
            VisorMessageBox.wtf(win, "Nothing to clear.")
        else {
            // Pairs each selected node with its own cache objects whose names were chosen; for
            // example, nodes n1, n2 and names a, b give (n1,a), (n1,b), (n2,a) when b exists only
            // on n1. These rows, not the name list, are what the clear dialog receives.
            val rows = ArrayBuffer.empty[(UUID, VisorCache)]

            VisorGuiModel.cindy.caches foreach(t => {
                val nid = t._1

                if(nids.contains(nid)) {
                    val intCaches = t._2

                    intCaches.foreach(c => {
                        if(names.contains(c.name))
                            rows += nid -> c
                    })
                }
            })

            if (VisorMessageBox.ask(win, "Clear Selected Caches",
                "Are you sure you want to clear" + format(names.size) + "?")) {
                // Nodes whose configuration the model lacks are filtered out, so the .get below is
                // only called on present values.
                val nodes = nids.map(nid => VisorGuiModel.cindy.nodeConfig(nid)).filter(_.nonEmpty)

                // Selected caches used by GGFS (data and metadata caches).
                val ggfsCaches = nodes.flatMap(_.get.ggfss).flatMap(g => Seq(g.dataCacheName, g.metaCacheName)).toSet intersect names.toSet

                // The || short-circuits, so with no GGFS cache selected the second prompt is
                // skipped. Example: with names a and fsData, where a node's GGFS uses fsData as
                // its data cache, the set is {fsData}, the singular word cache is shown, and the
                // user must confirm again.
                if (ggfsCaches.isEmpty ||
                    VisorMessageBox.confirm(win, "Clear GGFS Caches",
                        "Are you sure you want to clear following " + (if (ggfsCaches.size > 1) "caches" else "cache") + ":" +
                        ggfsCaches.map("<li>" + _ + "</li>").mkString("<b><ul>", "", "</ul></b>") +
                        "This will effectively destroy GGFS file systems."
                    ))
                    VisorClearCachesDialog.openFor(rows.toSeq, win)
            }
        }
    }

    /**
     * Preload data in specified caches.
     *
     * @param nids Nodes IDs.
     * @param names Cache names.
     * @param win Parent window.
     */
    def preload(nids: Seq[UUID], names: Seq[String], win: Window) {
        assert(names != null)

        if (VisorMessageBox.ask(win, "Preload Selected Caches",
            "Are you sure you want to preload" + format(names.size) + "?"))
            VisorPreloadCachesDialog.openFor(nids, names, win)
    }

    /**
     * Load data in specified caches.
     *
     * @param nids Nodes IDs.
     * @param names Cache names.
     * @param win Parent window.
     */
    def load(nids: Seq[UUID], names: Seq[String], win: Window) {
        assert(names != null)

        VisorLoadCachesDialog.openFor(nids, names, win)
    }

    /**
     * Show partitions for specified cache.
     *
     * @param name Cache name.
     * @param win Parent window.
     */
    def partitions(name: String, win: Window) {
        assert(name != null)

        VisorCachePartitionsDialog.openFor(name, win)
    }

    /**
     * Show configuration for specified cache.
     *
     * @param name Cache name.
     * @param nid Node ID.
     * @param win Parent window.
     */
    def config(name: String, nid: Option[UUID], win: Window) {
        VisorCacheConfigurationDialog.openFor(name, nid, win)
    }

    /**
     * Show SQL Viewer.
     *
     * @param nids Nodes IDs.
     * @param name Cache name.
     */
    def openSqlViewer(nids: Seq[UUID], name: String) {
        assert(name != null)

        VisorGuiManager.frame.openSqlViewerTab(nids, name)
    }

    /**
     * Reset metrics for specified cache(s).
     *
     * @param names Cache names.
     * @param win Parent window.
     */
    def resetMetrics(names: Seq[String], win: Window) {
        if (VisorMessageBox.ask(win, "Reset Metrics", "Are you sure you want to reset cache metrics?"))
            VisorCacheResetMetricsDialog.openFor(names, win)
    }

    /**
     * Setup count suffix.
     *
     * @param cnt Count
     */
    private[this] def format(cnt: Int) = " <b>" + Integer.toString(cnt) + "</b> " + plural(cnt, "cache", "caches")
}
