/*
 * Charts six cache ratios (hit, miss, read, write, commit, rollback) as percentages for one cache.
 * The first series set is built for the node IDs keyed in cindy.cacheNodes(cacheName). Each
 * node-selection event rebuilds the whole set for the selected nodes and then calls
 * fireModelChanged. The volatile reference is replaced as a whole, so series returns either the
 * old set or the new one.
 */
package org.renvano.visor.gui.charts.models

import java.util.UUID
import org.renvano.visor.gui.charts.axis._
import org.renvano.visor.gui.charts.series._
import org.renvano.visor.gui.common.charts.timeline._
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.nodes.{VisorNodesSelectionEvent, VisorNodesSelectionListener}

/**
  * Cache charts model.
  *
  * @param cacheName Cache name.
  */
class VisorCacheChartModel(cacheName: String) extends VisorTimeLineChartModel with VisorNodesSelectionListener {
    assert(cacheName != null)

    private[this] val caches = Seq(cacheName)

    /**
     * Field initializers run in order, so curSeries is still null inside this first makeSeries
     * call and retainSeries gets null as the previous series.
     */
    @volatile private[this] var curSeries = makeSeries(VisorGuiModel.cindy.cacheNodes(cacheName).keySet.toSeq)

    // Disable some series by default.
    if (curSeries != null) {
        // These indices follow the order of the list in makeSeries: 1 is miss ratio, 3 write ratio
        // and 5 rollback ratio. Reordering that list changes which series start hidden.
        curSeries(1).setEnabled(false) // Cache misses.
        curSeries(3).setEnabled(false) // Cache puts.
        curSeries(5).setEnabled(false) // Cache rollbacks.
    }

    @impl val yAxis = new VisorPercentChartAxis()

    @impl def series: Seq[VisorTimeLineChartSeries] = curSeries

    @impl def pointTipFormat = null

    @impl def onChange(e: VisorNodesSelectionEvent) {
        curSeries = makeSeries(e.nodeIds)

        fireModelChanged()
    }

    /**
     * Ignores min and max and always returns the fixed percent pair.
     */
    override def filterYAxis(min: Double, max: Double) = Y_AXIS_PERCENT_PAIR

    /**
      * Construct new cache chart series.
      *
      * @param nids Node IDs.
      * @return New chart series.
      */
    private[this] def makeSeries(nids: Seq[UUID]): Seq[VisorTimeLineChartSeries] = {
        val newSeries = IndexedSeq(
            new VisorCacheHitRatioChartSeries(nids, caches),
            new VisorCacheMissRatioChartSeries(nids, caches),
            new VisorCacheReadRatioChartSeries(nids, caches),
            new VisorCacheWriteRatioChartSeries(nids, caches),
            new VisorCacheCommitRatioChartSeries(nids, caches),
            new VisorCacheRollbackRatioChartSeries(nids, caches)
        )

        retainSeries(curSeries, newSeries)

        newSeries
    }
}
