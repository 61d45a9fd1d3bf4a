package org.renvano.visor.gui.tabs.data

import org.renvano.grid.internal.visor.database.snapshot.VisorSnapshotInfo
import org.renvano.visor.gui.tabs.data.rebalance.VisorRebalanceCachesDialog
import org.renvano.visor.gui.tabs.sql.VisorQueriesDetailMetricsResetDialog

import scala.collection.JavaConversions._
import java.awt.Window
import java.util.UUID

import org.apache.ignite.internal.processors.cache.GridCacheUtils._
import org.apache.ignite.internal.visor.util.VisorTaskUtils._
import org.apache.ignite.lang.IgniteProductVersion
import org.renvano.visor.gui.dialogs.snapshot.{VisorConfirmSnapshotDialog, VisorCreateSnapshotDialog, VisorDeleteSnapshotDialog, VisorRestoreSnapshotDialog, VisorSelectCachesFromSnapshotDialog}
import org.renvano.visor.gui.model.data.VisorCacheWrapper
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.msgbox.VisorMessageBox
import org.renvano.visor.gui.tabs.data.clear.VisorClearCachesDialog
import org.renvano.visor.gui.tabs.data.config.VisorCacheConfigurationDialog
import org.renvano.visor.gui.tabs.data.load.VisorLoadCachesDialog
import org.renvano.visor.gui.tabs.data.partitions.VisorCachePartitionsDialog
import org.renvano.visor.gui.tabs.data.partitions.lost.{VisorCacheLostPartitionsDialog, VisorCacheResetLostPartitionsDialog}
import org.renvano.visor.gui.tabs.data.start.VisorCacheStartDialog
import org.renvano.visor.gui.tabs.data.stop.VisorStopCachesDialog
import org.renvano.visor.gui.VisorGuiManager
import org.renvano.visor.gui.VisorGuiUtils._

import scala.xml.Elem

/**
 * ==Overview==
 * Holds actions used in `Caches` tab.
 */
object VisorCachesActions {
  /** Node version ranges that support lost partitions actions. */
  final val CACHES_LOST_PARTITION_SINCE = Seq(
    IgniteProductVersion.fromString("2.4.9") -> IgniteProductVersion.fromString("2.5.0"),
    IgniteProductVersion.fromString("2.5.0") -> null)

    /**
      * Show create snapshot dialog.
      *
      * @param caches Optional caches to snapshot.
      * @param win Parent window.
      */
    def createSnapshot(caches: Option[Seq[VisorCacheWrapper]], win: Window) {
        val (start, fullSnapshot) = VisorConfirmSnapshotDialog.openFor(caches, win)

        if(start)
            VisorCreateSnapshotDialog.openFor(fullSnapshot, caches, win)
    }

    /**
      * Chooses snapshot restore dialog.
      *
      * @param snapshot Snapshot to use.
      * @param win Parent window.
      */
    def restoreSnapshot(snapshot: VisorSnapshotInfo, win: Window) {
        assert(snapshot != null)

        val confirmMsg =
            <html>Are you sure you want to restore caches from snapshot?</html>

        if (VisorMessageBox.ask(win, "Restore Selected Snapshot", confirmMsg)) {
            val caches = VisorSelectCachesFromSnapshotDialog.selectCaches(
                snapshot,
                "cube_blue",
                "Select Caches To Restore From Snapshot",
                <html><b>Select</b> Caches And <b>Start Restore</b></html>,
                win
            )

            caches.foreach(b => VisorRestoreSnapshotDialog.openFor(b, win))
        }
    }

    /**
      * Delete snapshot dialog.
      *
      * @param snapshot Snapshot to use.
      * @param win Parent window.
      */
    def deleteSnapshot(snapshot: VisorSnapshotInfo, win: Window) {
        assert(snapshot != null)

        val confirmMsg =
            <html>Are you sure you want to delete snapshot?</html>

        if (VisorMessageBox.ask(win, "Delete Selected Snapshot", confirmMsg))
            VisorDeleteSnapshotDialog.openFor(snapshot, win)
    }

    /**
     * Clear action.
     *
     * @param names Caches names.
     * @param win Parent window.
     */
    def clear(names: Seq[String], win: Window) {
        assert(names != null)

        val toClear = names.filter(name => !VisorGuiModel.cindy.cacheConfiguration(name).exists(_.isSystem))

        if (toClear.isEmpty) {
            VisorMessageBox.wtf(win, "Nothing to clear.")
        }
        else {
            val nids = VisorGuiModel.cindy.caches.filter {
                case (nid, caches) => caches.exists(c => toClear.contains(c.name))
            }.keys

            if (VisorMessageBox.ask(win, "Clear Selected Caches", format("clear", toClear.size))) {
                val nodes = nids.map(nid => VisorGuiModel.cindy.nodeConfiguration(nid)).filter(_.nonEmpty)

                val igfsCaches = nodes.flatMap(_.get.getIgfss).
                    flatMap(g => Seq(g.getDataCacheName, g.getMetaCacheName)).toSet.intersect(toClear.toSet)

                val utilityCaches = toClear.filter(isUtilityCache)

                if ((utilityCaches.isEmpty ||
                    VisorMessageBox.confirm(win, "Clear Utility Caches",
                        "Are you sure you want to clear following " +
                            (if (utilityCaches.size > 1) "caches" else "cache") + ":" +
                            utilityCaches.map("<li>" + _ + "</li>").mkString("<b><ul>", "", "</ul></b>") +
                            "This could break node work.")) &&

                    (igfsCaches.isEmpty || VisorMessageBox.confirm(win, "Clear IGFS Caches",
                        "Are you sure you want to clear following " +
                            (if (igfsCaches.size > 1) "caches" else "cache") + ":" +
                            igfsCaches.map("<li>" + _ + "</li>").mkString("<b><ul>", "", "</ul></b>") +
                            "This will effectively destroy Ignite file systems.")))
                    VisorClearCachesDialog.openFor(toClear, win)
            }
        }
    }

    /**
      * Rebalance action.
      *
      * @param nids Node IDs.
      * @param names Caches names.
      * @param win Parent window.
      */
    def rebalance(nids: Seq[UUID], names: Seq[String], win: Window) {
        assert(names != null)

        val toRebalance = names.filter(name => !VisorGuiModel.cindy.cacheConfiguration(name).exists(_.isSystem))

        if (VisorMessageBox.ask(win, "Rebalance Selected Caches", format("rebalance", toRebalance.size)))
            VisorRebalanceCachesDialog.openFor(nids, toRebalance, win)
    }

    /**
      * Load action.
      *
      * @param nids Node IDs.
      * @param name Cache name.
      * @param win Parent window.
      */
    def load(nids: Seq[UUID], name: String, win: Window) {
        VisorLoadCachesDialog.openFor(nids, name, win)
    }

    /**
      * Partitions action.
      *
      * @param name Cache name.
      * @param win Parent window.
      */
    def partitions(name: String, win: Window) {
        VisorCachePartitionsDialog.openFor(name, win)
    }

    /**
      * Configuration action.
      *
      * @param name Cache name.
      * @param nid Node ID cache configuration should be taken from.
      *            If None - cluster-wide (aggregated) configuration will be shown.
      * @param win Parent window.
      */
    def config(name: String, nid: Option[UUID], win: Window) {
        VisorCacheConfigurationDialog.openFor(name, nid, win)
    }

    /**
      * SQL Viewer action.
      *
      * @param name Cache name.
      */
    def openSqlViewer(name: String) {
        VisorGuiManager.frame.openSqlViewerTab(name)
    }

    /**
     * Reset metrics action.
     *
     * @param names Caches names.
     * @param win Parent window.
     */
    def resetMetrics(names: Seq[String], win: Window) {
        if (VisorMessageBox.ask(win, "Reset Metrics", format("reset metrics", names.size)))
            VisorCacheResetMetricsDialog.openFor(names, win)
    }

    /**
     * Reset query metrics action.
     *
     * @param names Caches names.
     * @param win Parent window.
     */
    def resetQueryMetrics(names: Seq[String], win: Window) {
        if (VisorMessageBox.ask(win, "Reset Query Metrics", format("reset query metrics", names.size)))
            VisorCacheResetQueryMetricsDialog.openFor(names, win)
    }

    /**
      * Reset queries monitoring board.
      *
      * @param win Parent window.
      */
    def resetQueriesDetailMetrics(win: Window) {
        val confirmMsg =
            <html>Are you sure you want to reset queries monitoring history?</html>

        if (VisorMessageBox.ask(win, "Reset Queries Monitoring History",confirmMsg))
            VisorQueriesDetailMetricsResetDialog.openFor(win)
    }

    /**
     * Stop cache action.
     *
     * @param names Caches names.
     * @param win Parent window.
     */
    def stopCache(names: Seq[String], win: Window) {
        val toStop = names.filter(name => !VisorGuiModel.cindy.cacheConfiguration(name).exists(_.isSystem))

        if (toStop.nonEmpty) {
            if (VisorMessageBox.confirm(win,
                "Confirm Stop",
                <html>Are you sure you want to stop
                <b>{if (toStop.size > 1) toStop.size else escapeName(toStop.head)}</b> {plural(toStop.size, "cache", "caches")}?</html>)
            ) {
                val cachesWithData = VisorGuiModel.cindy.caches.flatMap(_._2.collect {
                    case cache if toStop.contains(cache.name) && cache.size > 0 => cache.name
                }).toSet

                if (cachesWithData.nonEmpty && !VisorMessageBox.confirm(win,
                    "Confirm Stop",
                    <html>
                    <b>Are you sure you want to stop {plural(cachesWithData.size, "cache", "caches")} with data?</b>
                </html>
                ))
                    return

                VisorStopCachesDialog.openFor(toStop, win)
            }
        }
    }

    /**
     * Start cache action.
     *
     * @param nids Node IDs.
     * @param win Parent window.
     */
    def startCache(nids: Seq[UUID], win: Window) {
        val dlg = new VisorCacheStartDialog(win, nids)

        dlg.centerShow()
    }

    /**
      * Lost partitions action.
      *
      * @param nids Node IDs.
      * @param names Caches names.
      * @param win Parent window.
      */
    def lostPartitions(nids: Seq[UUID], names: Seq[String], win: Window) {
        val availableNids = nids.filter { nid =>
            available(VisorGuiModel.cindy.nodesById(nid).version, CACHES_LOST_PARTITION_SINCE)
        }

        VisorCacheLostPartitionsDialog.openFor(names, availableNids, win)
    }

    /**
     * Reset lost partitions action.
     *
     * @param nids Node IDs.
     * @param names Caches names.
     * @param win Parent window.
     */
    def resetLostPartitions(nids: Seq[UUID], names: Seq[String], win: Window) {
        if (VisorMessageBox.ask(win, "Reset Lost Partitions", format("reset lost partitions", names.size))) {
            val availableNids = nids.filter { nid =>
                available(VisorGuiModel.cindy.nodesById(nid).version, CACHES_LOST_PARTITION_SINCE)
            }

            VisorCacheResetLostPartitionsDialog.openFor(availableNids, names, win)
        }
    }

    /**
     * Builds confirmation message for an action over several caches.
     *
     * @param action Action description.
     * @param cnt Number of caches.
     */
    private[this] def format(action: String, cnt: Int): Elem =
        <html>Are you sure you want to {action} for <b>{cnt}</b> {plural(cnt, "cache", "caches")}?</html>
}
