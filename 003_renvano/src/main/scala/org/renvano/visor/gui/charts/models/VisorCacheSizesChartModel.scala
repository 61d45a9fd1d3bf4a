package org.renvano.visor.gui.charts.models

import java.util.UUID

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.charts.axis.VisorNumberChartAxis
import org.renvano.visor.gui.charts.series._
import org.renvano.visor.gui.charts.timeline.{VisorTimeLineChartModel, VisorTimeLineChartSeries}
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.nodes.{VisorNodesSelectionEvent, VisorNodesSelectionListener}

import VisorCacheSizesChartModel._

/**
 * Model for cache sizes chart.
 *
 * @param cacheName Cache name.
 * @param prefGroup Preferences group to put in the preferences name.
 */
class VisorCacheSizesChartModel(
    cacheName: String,
    prefGroup: String
) extends VisorTimeLineChartModel with VisorNodesSelectionListener {
    // cacheName becomes the only entry in caches and is also used as the lookup key into
    // cacheNodes.
    assert(cacheName != null)

    @impl val prefName = "cacheSizes"

    @impl val spanPrefName = "%s.%s.span".format(prefGroup, prefName)

    private[this] val caches = Seq(cacheName)

    /**
     * Make series.
     *
     * @param nids Selected nodes IDs.
     */
    private[this] def makeSeries(nids: Seq[UUID]): Seq[VisorTimeLineChartSeries] = {
        val newSeries = IndexedSeq (
            new VisorCacheSizeSeries(nids, caches, prefGroup, prefName),
            new VisorCacheNearSizeSeries(nids, caches, prefGroup, prefName),
            new VisorCacheDHTSizeSeries(nids, caches, prefGroup, prefName),
            new VisorCachePrimarySizeSeries(nids, caches, prefGroup, prefName),
            new VisorCacheSwapKeysSeries(nids, caches, prefGroup, prefName)
        )

        // While its own initializer is still running, curSeries is unset, so the first call passes
        // null to retainSeries.
        retainSeries(curSeries, newSeries)

        newSeries
    }

    /** Current chart series. */
    @volatile private[this] var curSeries = makeSeries(VisorGuiModel.cindy.cacheNodes(cacheName).keySet.toSeq)

    @impl val yAxis = new VisorNumberChartAxis

    /** {@inheritdoc} */
    @impl def series = curSeries

    /** {@inheritdoc} */
    @impl def pointTipFormat = null

    @impl def onNodesSelectionChange(e: VisorNodesSelectionEvent) {
        // Assigned before fireModelChanged so that listeners see the new series.
        curSeries = makeSeries(e.nodeIds)

        fireModelChanged()
    }

    /**
     * Y axis - visible range and upper bound.
     *
     * @param min Minimal element value.
     * @param max Maximum element value.
     */
    override def filterYAxis(min: Double, max: Double) = Pair(0d, if (max <= 1) DEFAULT_Y_AXIS_MAX else (max * 1.05d).ceil)
}

object VisorCacheSizesChartModel {
    /** Default upper bound for Y axis. */
    private final val DEFAULT_Y_AXIS_MAX = 40
}
