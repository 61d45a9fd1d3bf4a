/*
 * Charts cache sizes over time as five series (size, near size, DHT size, primary size and swap
 * keys) for the selected nodes and caches. The series start from all node IDs and cache names in
 * cindy. A node selection from the related panel, or a cache selection event, rebuilds all five
 * series with makeSeries, swaps them into curSeries and calls fireModelChanged so the chart
 * redraws. The Y axis always starts at zero.
 */
package org.renvano.visor.gui.charts.models

import java.util.UUID

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.charts.axis.VisorNumberChartAxis
import org.renvano.visor.gui.charts.series._
import org.renvano.visor.gui.charts.timeline.{VisorTimeLineChartModel, VisorTimeLineChartSeries}
import org.renvano.visor.gui.common.VisorRelatedPanelListener
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.model.VisorGuiModel.cindy
import org.renvano.visor.gui.tabs.data.{VisorCachesSelectionListener, VisorCachesSelectionEvent}

/**
 * ==Overview==
 * Model to show cache sizes.
 */
final class VisorCachesSizesChartModel(prefGrp: String)
    extends VisorTimeLineChartModel with VisorRelatedPanelListener[UUID] with VisorCachesSelectionListener {
    /** Preferences pane ID. */
    @impl val prefName = "cachesSizes"

    /** Path to model's preference that hold timeline span time. */
    @impl val spanPrefName = "%s.%s.span" format(prefGrp, prefName)

    /**
     * Replaced as a whole on each selection change. It is volatile so that series returns the
     * sequence most recently written by a listener callback.
     */
    @volatile private[this] var curSeries: Seq[VisorTimeLineChartSeries] =
        makeSeries(cindy.nodeIds, cindy.cacheNames)
    
    /**
     * Returns series of this model.
     */
    @impl def series: Seq[VisorTimeLineChartSeries] = curSeries

    /** Y-axis descriptor. */
    @impl val yAxis = new VisorNumberChartAxis()

    /**
     * Node IDs last passed to onRelatedChanged. They hold every node until that first call, so a
     * cache selection that arrives earlier builds its series over all known nodes.
     */
    @volatile private[this] var nodeIds: Seq[UUID] = cindy.nodeIds

    /**
     * Node panel listener.
     */
    @impl def onRelatedChanged(related: Seq[UUID]) {
        nodeIds = related

        // Uses the full cacheNames list from cindy, not the names from the last cache selection
        // event.
        curSeries = makeSeries(nodeIds, VisorGuiModel.cindy.cacheNames)

        fireModelChanged()
    }

    @impl def onCachesSelectionChange(e: VisorCachesSelectionEvent) {
        // Keeps the nodeIds stored by onRelatedChanged and takes only the cache names from the
        // event.
        curSeries = makeSeries(nodeIds, e.cacheNames)

        fireModelChanged()
    }

    /**
     * Filter Y axis maximum value.
     *
     * @param min Y axis minimum value.
     * @param max Y axis maximum value.
     * @return New bounds for Y axis.
     */
    override def filterYAxis(min: Double, max: Double): (Double, Double) =
        (0, if (max > 1) (max * 1.05).ceil else VisorCachesSizesChartModel.DFLT_Y_AXIS_MAX)

    /**
     * Create series.
     *
     * @param nids Set of selected node ids.
     * @param caches Set of selected cache names.
     */
    private[this] def makeSeries(nids: Seq[UUID], caches: Seq[String]): Seq[VisorTimeLineChartSeries] = {
        val newSeq = IndexedSeq(
            new VisorCacheSizeSeries(nids, caches, prefGrp, prefName),
            new VisorCacheNearSizeSeries(nids, caches, prefGrp, prefName),
            new VisorCacheDHTSizeSeries(nids, caches, prefGrp, prefName),
            new VisorCachePrimarySizeSeries(nids, caches, prefGrp, prefName),
            new VisorCacheSwapKeysSeries(nids, caches, prefGrp, prefName)
        )

        // retainSeries receives the outgoing curSeries together with the new sequence, while
        // curSeries still holds the old one. The caller reassigns curSeries only after this method
        // returns.
        retainSeries(curSeries, newSeq)

        newSeq
    }
}

/**
 * Holds the fallback Y maximum of 40, which filterYAxis uses whenever the observed maximum is at
 * most 1. Above that, the bound is the maximum plus 5 percent, rounded up; for example, 3 gives
 * 3.15, which becomes 4.
 */
object VisorCachesSizesChartModel {
    /** Upper bound of Y axis if maximum values is less than it. */
    private final val DFLT_Y_AXIS_MAX = 40
}
