package org.renvano.visor.gui.charts.models

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.charts.axis.VisorNumberChartAxis
import org.renvano.visor.gui.charts.series._
import org.renvano.visor.gui.charts.timeline.{VisorTimeLineChartSeries, VisorTimeLineChartModel}
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.nodes.{VisorNodesSelectionEvent, VisorNodesSelectionListener}
import org.renvano.visor.gui.tabs.data.{VisorCachesSelectionEvent, VisorCachesSelectionListener}
import java.util.UUID

/**
 * Chart model for cache sizes.
 */
final class VisorCachesSizesChartModel(prefGroup: String)
    extends VisorTimeLineChartModel with VisorNodesSelectionListener with VisorCachesSelectionListener {
    /** Preferences control name. */
    @impl val prefName = "cachesSizes"

    /** Name of the span in preferences. */
    @impl val spanPrefName = "%s.%s.span".format(prefGroup, prefName)

    /** Series for this model. */
    @volatile private[this] var curSeries: Seq[VisorTimeLineChartSeries] =
        // Built from every node and cache the model knows. The field is still null while this
        // initializer runs, so the first retainSeries call gets null as the old series.
        makeSeries(VisorGuiModel.cindy.nodeIds(), VisorGuiModel.cindy.cacheNames())

    /** Y axis for this model. */
    @impl val yAxis: VisorNumberChartAxis = new VisorNumberChartAxis()

    /** Chart series. */
    @impl def series = curSeries

    /** Current node IDs selection. */
    @volatile private[this] var nodeIds: Seq[UUID] = VisorGuiModel.cindy.nodeIds()

    /** Gets point tip format in dates. */
    @impl def pointTipFormat = null

    /**
     * @param e Nodes selection change event.
     */
    @impl def onNodesSelectionChange(e: VisorNodesSelectionEvent) {
        // Kept so that a later cache selection is rebuilt for these nodes. It holds every node until the
        // first node event, so a cache change before then builds series over all known nodes.
        nodeIds = e.nodeIds

        // Update series.
        curSeries = makeSeries(nodeIds, VisorGuiModel.cindy.cacheNames())

        // And notify listeners.
        fireModelChanged()
    }

    /**
     * @param e Caches selection change event.
     */
    @impl def onCachesSelectionChange(e: VisorCachesSelectionEvent) {
        // Update series.
        curSeries = makeSeries(nodeIds, e.cacheNames)

        // And notify listeners.
        fireModelChanged()
    }

    /**
     * Filter for Y axis of this chart.
     *
     * @param min Minimal value of data range.
     * @param max Maximum value of data range.
     */
    override def filterYAxis(min: Double, max: Double): (Double, Double) = {
        (0d, if (max <= 1d) VisorCachesSizesChartModel.DEFAULT_Y_AXIS_MAX else (max * 1.05).ceil)
    }

    /**
     * @param nids Node ids.
     * @param caches Cache names.
     * @return List of series for cache sizes.
     */
    private[this] def makeSeries(nids: Seq[UUID], caches: Seq[String]): Seq[VisorTimeLineChartSeries] = {
        // All five series share one node set, cache set and preference keys, and are rebuilt
        // together on any selection change.
        val newSeq = IndexedSeq(
            new VisorCacheSizeSeries(nids, caches, prefGroup, prefName),
            new VisorCacheNearSizeSeries(nids, caches, prefGroup, prefName),
            new VisorCacheDHTSizeSeries(nids, caches, prefGroup, prefName),
            new VisorCachePrimarySizeSeries(nids, caches, prefGroup, prefName),
            new VisorCacheSwapKeysSeries(nids, caches, prefGroup, prefName)
        )

        // Must run before the caller replaces curSeries, so the outgoing series are passed along
        // with their replacements.
        retainSeries(curSeries, newSeq)

        // The caller assigns this and only then fires the model change, so listeners see the new
        // series.
        newSeq
    }
}

/**
 * Useful caches chart model constants.
 */
object VisorCachesSizesChartModel {
    /** Default Y axis maximum. */
    private final val DEFAULT_Y_AXIS_MAX = 40
}
