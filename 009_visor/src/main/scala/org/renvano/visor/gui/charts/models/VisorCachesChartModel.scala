/*
 * Charts cache ratios plus CPU and heap usage for the nodes and caches selected on the Data tab.
 * The model listens for both node-selection and cache-selection events. Each event rebuilds the
 * full eight-series set, swaps the volatile reference and calls fireModelChanged. The initial set
 * uses every node ID and cache name known to cindy.
 */
package org.renvano.visor.gui.charts.models

import java.util.UUID
import org.renvano.visor.gui.charts.axis._
import org.renvano.visor.gui.charts.series._
import org.renvano.visor.gui.common.charts.timeline._
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.nodes.{VisorNodesSelectionEvent, VisorNodesSelectionListener}
import org.renvano.visor.gui.tabs.data.{VisorCachesSelectionEvent, VisorCachesSelectionListener}

/**
  * Charts model for selected caches on "Data" tab.
  */
final class VisorCachesChartModel extends VisorTimeLineChartModel with VisorNodesSelectionListener with VisorCachesSelectionListener {
    /**
     * Fields initialize in declaration order, so seq is null inside this first makeSeries call and
     * nodeIds has not been assigned yet.
     */
    @volatile private[this] var seq = makeSeries(VisorGuiModel.cindy.nodeIds, VisorGuiModel.cindy.cacheNames)

    // Disable some series by default.
    if (seq != null) {
        // Indices match the order in makeSeries, so misses, writes, commits and rollbacks start
        // hidden. Hit, read, CPU and heap stay shown.
        seq(1).setEnabled(false) // Cache misses.
        seq(3).setEnabled(false) // Cache puts.
        seq(4).setEnabled(false) // Cache commits.
        seq(5).setEnabled(false) // Cache rollbacks.
    }

    @impl val yAxis = new VisorPercentChartAxis()

    /**
     * Holds the node IDs from the latest node-selection event. Until one arrives it holds all nodes,
     * as the initial series do.
     */
    @volatile private[this] var nodeIds: Seq[UUID] = VisorGuiModel.cindy.nodeIds

    @impl def series: Seq[VisorTimeLineChartSeries] = seq

    @impl def pointTipFormat = null

    @impl def onChange(e: VisorNodesSelectionEvent) {
        nodeIds = e.nodeIds

        // A node change takes the cache names fresh from cindy rather than those from the last
        // cache-selection event.
        seq = makeSeries(nodeIds, VisorGuiModel.cindy.cacheNames)

        fireModelChanged()
    }

    @impl def onChange(e: VisorCachesSelectionEvent) {
        seq = makeSeries(nodeIds, e.cacheNames)

        fireModelChanged()
    }

    override def filterYAxis(min: Double, max: Double) = Y_AXIS_PERCENT_PAIR

    /**
      * Construct new node chart series.
      *
      * @param nids Selected node ids.
      * @param caches Selected cache names.
      * @return New chart series.
      */
    private[this] def makeSeries(nids: Seq[UUID], caches: Seq[String]): Seq[VisorTimeLineChartSeries] = {
        val newSeq = IndexedSeq(
            new VisorCacheHitRatioChartSeries(nids, caches),
            new VisorCacheMissRatioChartSeries(nids, caches),
            new VisorCacheReadRatioChartSeries(nids, caches),
            new VisorCacheWriteRatioChartSeries(nids, caches),
            new VisorCacheCommitRatioChartSeries(nids, caches),
            new VisorCacheRollbackRatioChartSeries(nids, caches),
            new VisorCpuUsageChartSeries(nids),
            new VisorTakenHeapChartSeries(nids)
        )

        retainSeries(seq, newSeq)

        newSeq
    }
}
