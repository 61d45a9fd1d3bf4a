/*
 * Builds six ratio series for one cache (hit, miss, read, write, commit and rollback) and shows
 * them on a percent axis. The first series cover the nodes that currently hold the cache. Each
 * node selection rebuilds the series for the chosen nodes, gives the old ones to retainSeries and
 * then fires a model change.
 */
package org.renvano.visor.gui.charts.models

import org.renvano.visor.gui.charts.axis.VisorPercentChartAxis
import org.renvano.visor.gui.charts.series._
import org.renvano.visor.gui.common.charts.timeline.{VisorTimeLineChartModel, VisorTimeLineChartSeries}
import org.renvano.visor.gui.nodes.{VisorNodesSelectionEvent, VisorNodesSelectionListener}
import org.renvano.visor.gui.model.VisorGuiModel
import collection._
import org.renvano.grid.util.scala.impl
import java.util.UUID

/**
 * Time line chart model with ratio series for a single cache.
 */
class VisorCacheChartModel(cacheName: String) extends VisorTimeLineChartModel with VisorNodesSelectionListener {
    assert(cacheName != null)

    private[this] val caches = Seq(cacheName)

    @volatile private[this] var curSeries: Seq[VisorTimeLineChartSeries] =
        // During construction curSeries is still null while makeSeries runs, so retainSeries
        // receives null the first time.
        makeSeries(VisorGuiModel.cindy.cacheNodes(cacheName).keySet.toSeq)

    // Miss, write and rollback ratios are hidden initially.
    if (curSeries != null) {
        // Indices 1, 3 and 5 follow the series order in makeSeries, so reordering that list
        // changes which series start hidden.
        curSeries(1).setEnabled(false)
        curSeries(3).setEnabled(false)
        curSeries(5).setEnabled(false)
    }

    @impl def series: Seq[VisorTimeLineChartSeries] = curSeries

    @impl val yAxis = new VisorPercentChartAxis()

    @impl def pointTipFormat = null

    @impl def onChange(e: VisorNodesSelectionEvent) {
        curSeries = makeSeries(e.nodeIds)
        fireModelChanged()
    }

    /**
     * Ignores min and max and always keeps the percent range.
     */
    override def filterYAxis(min: Double, max: Double) = Y_AXIS_PERCENT_PAIR

    /**
     * Make series for given, potentially new, set of node ids.
     *
     * @param nids Node ids.
     */
    private[this] def makeSeries(nids: Seq[UUID]): Seq[VisorTimeLineChartSeries] = {
        val newSeries = IndexedSeq(
            new VisorCacheHitRatioSeries(nids, caches),
            new VisorCacheMissRatioSeries(nids, caches),
            new VisorCacheReadRatioSeries(nids, caches),
            new VisorCacheWriteRatioSeries(nids, caches),
            new VisorCacheCommitRatioSeries(nids, caches),
            new VisorCacheRollbackRatioSeries(nids, caches)
        )

        // Runs before onChange replaces curSeries, so it compares the outgoing series with the new
        // ones.
        retainSeries(curSeries, newSeries)

        newSeries
    }
}
