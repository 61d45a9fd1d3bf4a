package org.renvano.visor.gui.charts.models

import java.util.UUID

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.charts.axis.VisorPercentChartAxis
import org.renvano.visor.gui.charts.series._
import org.renvano.visor.gui.charts.timeline.{VisorTimeLineChartModel, VisorTimeLineChartSeries}
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.nodes.{VisorNodesSelectionEvent, VisorNodesSelectionListener}
import org.renvano.visor.gui.pref.VisorPreferences._

/**
 * Model for cache operations per node time line chart.
 *
 * @param cacheName Cache name.
 * @param prefGroup Preferences group to put in the preferences name.
 */
class VisorCacheOperationsChartModel(cacheName: String, prefGroup: String)
    extends VisorTimeLineChartModel with VisorNodesSelectionListener {
    // cacheName becomes the only entry in caches and is also used as the lookup key into
    // VisorGuiModel.cindy.
    assert(cacheName != null)

    @impl val prefName = "cacheOperations"

    @impl val spanPrefName = "%s.%s.span".format(prefGroup, prefName)

    private[this] val caches = Seq(cacheName)

    /**
     * Make series.
     *
     * @param nids Selected nodes IDs.
     */
    private[this] def makeSeries(nids: Seq[UUID]): Seq[VisorTimeLineChartSeries] = {
        val newSeries = IndexedSeq(
            new VisorCacheHitRatioSeries(nids, caches, prefGroup, prefName),
            new VisorCacheMissRatioSeries(nids, caches, prefGroup, prefName),
            new VisorCacheReadRatioSeries(nids, caches, prefGroup, prefName),
            new VisorCacheWriteRatioSeries(nids, caches, prefGroup, prefName),
            new VisorCacheCommitRatioSeries(nids, caches, prefGroup, prefName),
            new VisorCacheRollbackRatioSeries(nids, caches, prefGroup, prefName)
        )

        // While the curSeries initializer is still running, this method reads curSeries before it
        // has been set, so the first call passes null to retainSeries. Later calls pass the series
        // being replaced.
        retainSeries(curSeries, newSeries)

        newSeries
    }

    /** Current chart series. */
    @volatile private[this] var curSeries = makeSeries(VisorGuiModel.cindy.cacheNodeIds(cacheName))

    // Indices 1, 3 and 5 are the miss, write and rollback series, in makeSeries order. Reordering
    // that list changes which series start hidden. A saved preference wins, and false is the
    // fallback.
    if (curSeries != null) {
        curSeries(1).setSelected(getBoolProperty(curSeries(1).selectedPrefName, false)) // Hide MISSES series by default.
        curSeries(3).setSelected(getBoolProperty(curSeries(3).selectedPrefName, false)) // Hide WRITES series by default.
        curSeries(5).setSelected(getBoolProperty(curSeries(5).selectedPrefName, false)) // Hide ROLLBACK series by default.
    }

    @impl val yAxis = new VisorPercentChartAxis

    /** {@inheritdoc} */
    @impl def series = curSeries

    /** {@inheritdoc} */
    @impl def pointTipFormat = null

    /**
     * @param e Selection change event.
     */
    @impl def onNodesSelectionChange(e: VisorNodesSelectionEvent) {
        // Assigned before fireModelChanged so that listeners reading series get the new list.
        curSeries = makeSeries(e.nodeIds)

        fireModelChanged()
    }

    /** {@inheritdoc} */
    override def filterYAxis(min: Double, max: Double) = Y_AXIS_PERCENT_PAIR
}
