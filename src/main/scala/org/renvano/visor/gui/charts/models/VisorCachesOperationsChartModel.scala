/*
 * Charts cache ratio series plus CPU usage and average taken heap for a chosen set of nodes and
 * caches, on a fixed 0-100 percent axis. Two events drive it. onRelatedChanged stores the node
 * subset and rebuilds with every cache the GUI model knows. onCachesSelectionChange rebuilds with
 * the selected caches and the stored nodes. Each rebuild makes all eight series, passes the old
 * and new ones to retainSeries, replaces the volatile series list and notifies listeners.
 */
package org.renvano.visor.gui.charts.models

import org.renvano.grid.util.scala.impl
import java.util.UUID
import org.renvano.visor.gui.charts.series._
import org.renvano.visor.gui.charts.timeline._
import org.renvano.visor.gui.common.VisorRelatedPanelListener
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.charts.axis.VisorPercentChartAxis
import org.renvano.visor.gui.tabs.data.{VisorCachesSelectionEvent, VisorCachesSelectionListener}
import org.renvano.visor.gui.pref.VisorPreferences

/**
 * Data model for caches I/O chart.
 *
 * @param prefGrp Preferences group.
 */
final class VisorCachesOperationsChartModel(prefGrp: String)
    extends VisorTimeLineChartModel
    with VisorRelatedPanelListener[UUID] with VisorCachesSelectionListener {
    @impl val prefName = "cachesOperations"

    @impl val spanPrefName = "%s.%s.span".format(prefGrp, prefName)

    /**
     * The initial series cover every node and cache in the GUI model; curSeries is still null
     * while makeSeries runs, so retainSeries first sees null.
     */
    @volatile private[this] var curSeries: Seq[VisorTimeLineChartSeries] =
        makeSeries(VisorGuiModel.cindy.nodeIds, VisorGuiModel.cindy.cacheNames)

    // Indices 1, 3, 4 and 5 are the miss, write, commit and rollback series; only these take their
    // selection from preferences, and they default to hidden.
    if (curSeries != null) {
        curSeries(1).selected = VisorPreferences.getBoolProperty(curSeries(1).selectedPrefName, dflt = false)
        curSeries(3).selected = VisorPreferences.getBoolProperty(curSeries(3).selectedPrefName, dflt = false)
        curSeries(4).selected = VisorPreferences.getBoolProperty(curSeries(4).selectedPrefName, dflt = false)
        curSeries(5).selected = VisorPreferences.getBoolProperty(curSeries(5).selectedPrefName, dflt = false)
    }

    /** Chart Y axis. */
    @impl val yAxis = new VisorPercentChartAxis()

    /** Currently related node IDs. */
    @volatile private[this] var nodeIds: Seq[UUID] = VisorGuiModel.cindy.nodeIds

    /**
     * Updates data model when related grid nodes changed.
     *
     * @param related Subset of of nodes ids to show.
     */
    @impl def onRelatedChanged(related: Seq[UUID]) {
        nodeIds = related

        // Any cache selection made earlier is replaced by the full cache list here.
        curSeries = makeSeries(nodeIds, VisorGuiModel.cindy.cacheNames)

        fireModelChanged()
    }

    /**
     * Gets series.
     *
     * @return Data series for this model.
     */
    @impl def series = curSeries // No need to synchronize on volatile variable.

    /**
     * Updates data model when selected cache changed.
     *
     * @param e Cache selection change event.
     */
    @impl def onCachesSelectionChange(e: VisorCachesSelectionEvent) {
        // nodeIds comes from the last onRelatedChanged call and holds all nodes before the first
        // one, as the initial series do.
        curSeries = makeSeries(nodeIds, e.cacheNames)

        fireModelChanged()
    }

    /**
     * Takes minimum and maximum Y values of visible series as arguments and return oy axis range for corresponding
     * visible diapason.
     *
     * @param min Minimum Y value of visible series.
     * @param max Maximum Y value of visible series.
     * @return Y-axis range for corresponding diapason.
     */
    override def filterYAxis(min: Double, max: Double): (Double, Double) =
        Y_AXIS_0_TO_100_PERCENT_RANGE // No-op.

    /**
     * @param nids Subset of nodes ids.
     * @param caches Subset of caches.
     * @return Data series for this model.
     */
    private[this] def makeSeries(nids: Seq[UUID], caches: Seq[String]): Seq[VisorTimeLineChartSeries] = {
        // The CPU and heap series take no cache list, so only the first six change with the cache
        // selection.
        val newSeq = IndexedSeq(
            new VisorCacheHitRatioSeries(nids, caches, prefGrp, prefName),
            new VisorCacheMissRatioSeries(nids, caches, prefGrp, prefName),
            new VisorCacheReadRatioSeries(nids, caches, prefGrp, prefName),
            new VisorCacheWriteRatioSeries(nids, caches, prefGrp, prefName),
            new VisorCacheCommitRatioSeries(nids, caches, prefGrp, prefName),
            new VisorCacheRollbackRatioSeries(nids, caches, prefGrp, prefName),
            new VisorCpuUsageSeries(nids, prefGrp, prefName),
            new VisorTakenHeapAvgSeries(nids, prefGrp, prefName))

        retainSeries(curSeries, newSeq)

        newSeq
    }
}
