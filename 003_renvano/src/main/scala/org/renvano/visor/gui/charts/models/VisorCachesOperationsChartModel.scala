package org.renvano.visor.gui.charts.models

import java.util.UUID

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.charts.axis.VisorPercentChartAxis
import org.renvano.visor.gui.charts.series._
import org.renvano.visor.gui.charts.timeline.{VisorTimeLineChartModel, VisorTimeLineChartSeries}
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.nodes.{VisorNodesSelectionEvent, VisorNodesSelectionListener}
import org.renvano.visor.gui.pref.VisorPreferences._
import org.renvano.visor.gui.tabs.data.{VisorCachesSelectionEvent, VisorCachesSelectionListener}

/**
 * Model for aggregated caches operations time line chart.
 *
 * @param prefGroup Preferences group.
 */
final class VisorCachesOperationsChartModel(prefGroup: String) extends VisorTimeLineChartModel
    with VisorNodesSelectionListener with VisorCachesSelectionListener {
    @impl val prefName = "cachesOperations"

    @impl val spanPrefName = "%s.%s.span".format(prefGroup, prefName)

    /**
     * Make series.
     *
     * @param nids Selected nodes IDs.
     * @param caches Selected caches names.
     * @return Newly created time line chart series.
     */
    private[this] def makeSeries(nids: Seq[UUID], caches: Seq[String]): Seq[VisorTimeLineChartSeries] = {
        val newSeq = IndexedSeq(
            new VisorCacheHitRatioSeries(nids, caches, prefGroup, prefName),
            new VisorCacheMissRatioSeries(nids, caches, prefGroup, prefName),
            new VisorCacheReadRatioSeries(nids, caches, prefGroup, prefName),
            new VisorCacheWriteRatioSeries(nids, caches, prefGroup, prefName),
            new VisorCacheCommitRatioSeries(nids, caches, prefGroup, prefName),
            new VisorCacheRollbackRatioSeries(nids, caches, prefGroup, prefName),
            new VisorCpuUsageSeries(nids, prefGroup, prefName),
            new VisorTakenHeapSeries(nids, prefGroup, prefName)
        )

        // curSeries is still null while its own initializer calls this method, so the first
        // retainSeries call receives null.
        retainSeries(curSeries, newSeq)

        newSeq
    }

    /** Current chart series. */
    @volatile private[this] var curSeries = makeSeries(VisorGuiModel.cindy.nodeIds, VisorGuiModel.cindy.cacheNames)

    // Indices 1, 3, 4 and 5 are the miss, write, commit and rollback series, in makeSeries order.
    // Reordering that list changes which series start hidden. These defaults are applied only at
    // construction.
    if (curSeries != null) {
        curSeries(1).setSelected(getBoolProperty(curSeries(1).selectedPrefName, false)) // Hide MISSES series by default.
        curSeries(3).setSelected(getBoolProperty(curSeries(3).selectedPrefName, false)) // Hide WRITES series by default.
        curSeries(4).setSelected(getBoolProperty(curSeries(4).selectedPrefName, false)) // Hide COMMITS series by default.
        curSeries(5).setSelected(getBoolProperty(curSeries(5).selectedPrefName, false)) // Hide ROLLBACK series by default.
    }

    @impl val yAxis = new VisorPercentChartAxis

    /**
     * This holds all nodes until the first node selection event arrives, as the initial series do.
     */
    @volatile private[this] var nodeIds: Seq[UUID] = VisorGuiModel.cindy.nodeIds

    /** {@inheritdoc} */
    @impl def series = curSeries

    /** {@inheritdoc} */
    @impl def pointTipFormat = null

    /**
     * @param e Selection change event.
     */
    @impl def onNodesSelectionChange(e: VisorNodesSelectionEvent) {
        nodeIds = e.nodeIds

        // Cache names are read again from the model here rather than kept from the last cache
        // selection event.
        curSeries = makeSeries(nodeIds, VisorGuiModel.cindy.cacheNames)

        fireModelChanged()
    }

    /**
     * @param e Selection change event.
     */
    @impl def onCachesSelectionChange(e: VisorCachesSelectionEvent) {
        curSeries = makeSeries(nodeIds, e.cacheNames)

        fireModelChanged()
    }

    /** {@inheritdoc} */
    override def filterYAxis(min: Double, max: Double) = Y_AXIS_PERCENT_PAIR
}
