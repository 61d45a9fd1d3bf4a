/*
 * Charts hit, miss, read, write, commit and rollback ratios of one cache on a fixed 0-100 percent
 * axis. The series start from the nodes the GUI model lists for that cache. When the node set
 * changes, onRelatedChanged rebuilds all six series, passes the old and new ones to retainSeries,
 * swaps them into a volatile field and notifies listeners.
 */
package org.renvano.visor.gui.charts.models

import org.renvano.grid.util.scala.impl
import java.util.UUID
import org.renvano.visor.gui.charts.series._
import org.renvano.visor.gui.charts.timeline._
import org.renvano.visor.gui.common.VisorRelatedPanelListener
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.charts.axis.VisorPercentChartAxis
import org.renvano.visor.gui.pref.VisorPreferences

/**
 * Cache operations chart model.
 *
 * @param cacheName Cache name.
 * @param prefGrp Preferences group.
 */
class VisorCacheOperationsChartModel(cacheName: String, prefGrp: String)
    extends VisorTimeLineChartModel with VisorRelatedPanelListener[UUID] {
    // A null cache name fails here, before any series are built.
    assert(cacheName != null)

    @impl val prefName = "cacheOperations"

    /**
     * With prefGrp "node" this yields "node.cacheOperations.span".
     */
    @impl val spanPrefName = "%s.%s.span".format(prefGrp, prefName)

    /**
     * Declared before curSeries on purpose: makeSeries reads caches while curSeries is being
     * initialized, and if caches were declared later it would still be null at that point.
     */
    private[this] val caches = Seq(cacheName)

    /**
     * While this initializer runs, curSeries is still null, so the first retainSeries call
     * receives null as the old series.
     */
    @volatile private[this] var curSeries: Seq[VisorTimeLineChartSeries] =
        makeSeries(VisorGuiModel.cindy.cacheNodeIds(cacheName))

    // Indices follow the order in makeSeries, so 1, 3 and 5 are the miss, write and rollback
    // series; they stay hidden unless a stored preference selects them.
    if (curSeries != null) {
        curSeries(1).selected = VisorPreferences.getBoolProperty(curSeries(1).selectedPrefName, dflt = false)
        curSeries(3).selected = VisorPreferences.getBoolProperty(curSeries(3).selectedPrefName, dflt = false)
        curSeries(5).selected = VisorPreferences.getBoolProperty(curSeries(5).selectedPrefName, dflt = false)
    }

    @impl val yAxis = new VisorPercentChartAxis()

    /** Updates data model when related grid node id changed. */
    @impl def onRelatedChanged(related: Seq[UUID]) {
        curSeries = makeSeries(related)

        fireModelChanged()
    }

    /** Gets series. */
    @impl def series = curSeries // No need to synchronize on volatile variable.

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
     * @param nids Subset of of drawn nodes ids.
     * @return Data series for this model.
     */
    private[this] def makeSeries(nids: Seq[UUID]): Seq[VisorTimeLineChartSeries] = {
        val newSeries = IndexedSeq(
            new VisorCacheHitRatioSeries(nids, caches, prefGrp, prefName),
            new VisorCacheMissRatioSeries(nids, caches, prefGrp, prefName),
            new VisorCacheReadRatioSeries(nids, caches, prefGrp, prefName),
            new VisorCacheWriteRatioSeries(nids, caches, prefGrp, prefName),
            new VisorCacheCommitRatioSeries(nids, caches, prefGrp, prefName),
            new VisorCacheRollbackRatioSeries(nids, caches, prefGrp, prefName)
        )

        retainSeries(curSeries, newSeries)

        newSeries
    }
}
