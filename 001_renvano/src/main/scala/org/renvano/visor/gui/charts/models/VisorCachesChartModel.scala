package org.renvano.visor.gui.charts.models

import collection._
import java.util.UUID
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.charts.axis.VisorPercentChartAxis
import org.renvano.visor.gui.charts.series._
import org.renvano.visor.gui.common.charts.timeline.{VisorTimeLineChartModel, VisorTimeLineChartSeries}
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.nodes.{VisorNodesSelectionEvent, VisorNodesSelectionListener}
import org.renvano.visor.gui.tabs.data.{VisorCachesSelectionEvent, VisorCachesSelectionListener}

/**
 * Time line chart model with cache ratio, CPU and heap series for selected nodes and caches.
 */
final class VisorCachesChartModel extends VisorTimeLineChartModel
    with VisorNodesSelectionListener with VisorCachesSelectionListener {

    @volatile private[this] var seq: Seq[VisorTimeLineChartSeries] =
        // The first retainSeries call receives null, since makeSeries reads seq inside this
        // initializer.
        makeSeries(VisorGuiModel.cindy.nodeIds(), VisorGuiModel.cindy.cacheNames())

    // Miss, write, commit and rollback ratios are hidden initially.
    if (seq != null) {
        // Indices follow makeSeries order: 1 miss, 3 write, 4 commit, 5 rollback; CPU and heap
        // stay visible.
        seq(1).setEnabled(false)
        seq(3).setEnabled(false)
        seq(4).setEnabled(false)
        seq(5).setEnabled(false)
    }

    @impl def series = seq

    @impl val yAxis = new VisorPercentChartAxis()

    @impl def pointTipFormat = null

    /**
     * Starts with all nodes, matching the initial series, until the first node selection.
     */
    @volatile private[this] var nodeIds: Seq[UUID] = VisorGuiModel.cindy.nodeIds()

    @impl def onChange(e: VisorNodesSelectionEvent) {
        nodeIds = e.nodeIds

        seq = makeSeries(nodeIds, VisorGuiModel.cindy.cacheNames())

        fireModelChanged()
    }

    @impl def onChange(e: VisorCachesSelectionEvent) {
        seq = makeSeries(nodeIds, e.cacheNames)

        fireModelChanged()
    }

    /**
     * Always the percent range, whatever min and max are passed.
     */
    override def filterYAxis(min: Double, max: Double) = Y_AXIS_PERCENT_PAIR

    /**
     * Make series for given, potentially new, set of node ids.
     *
     * @param nids Node ids.
     * @param caches Cache names.
     */
    private[this] def makeSeries(nids: Seq[UUID], caches: Seq[String]): Seq[VisorTimeLineChartSeries] = {
        val newSeries = IndexedSeq(
            new VisorCacheHitRatioSeries(nids, caches),
            new VisorCacheMissRatioSeries(nids, caches),
            new VisorCacheReadRatioSeries(nids, caches),
            new VisorCacheWriteRatioSeries(nids, caches),
            new VisorCacheCommitRatioSeries(nids, caches),
            new VisorCacheRollbackRatioSeries(nids, caches),
            new VisorCpuUsageSeries(nids),
            new VisorTakenHeapSeries(nids)
        )

        // Runs while seq still holds the previous list; callers assign the result afterwards.
        retainSeries(seq, newSeries)

        newSeries
    }
}
