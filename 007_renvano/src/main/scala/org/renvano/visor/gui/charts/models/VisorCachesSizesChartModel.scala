/*
 * Builds a number-scaled timeline chart of cache size, near size, DHT size, primary size and swap
 * key counts for the selected nodes and caches. The five-series list is rebuilt from scratch when
 * the node or cache listener fires, and fireModelChanged is called afterwards. Volatile fields
 * hold the current selection and series. The Y axis always starts at zero and grows with the data.
 */
package org.renvano.visor.gui.charts.models

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.charts.axis.VisorNumberChartAxis
import org.renvano.visor.gui.charts.series._
import org.renvano.visor.gui.charts.timeline.{VisorTimeLineChartModel, VisorTimeLineChartSeries}
import org.renvano.visor.gui.common.VisorRelatedPanelListener
import org.renvano.visor.gui.model.VisorGuiModel

import java.util.UUID

import scala.collection.Seq

/**
 * Caches sizes statistics chart model.
 *
 * @param prefGrp VisorPreferences group this model attached to.
 */
final class VisorCachesSizesChartModel(prefGrp: String) extends VisorTimeLineChartModel {
    @impl val prefName = "cachesSizes"

    @impl val spanPrefName =  "%s.%s.span".format(prefGrp, prefName)

    /**
     * Evaluated before nodeIds and cacheNames are set, so the first series come from cindy, and
     * retainSeries gets null as the prior series.
     */
    @volatile private[this] var curSeries = makeSeries(VisorGuiModel.cindy.nodeIds, VisorGuiModel.cindy.cacheNames)

    /** Y axis should process numbers. */
    @impl val yAxis = new VisorNumberChartAxis

    /**
     * Starts with all nodes from cindy, as the first series do; the listeners join it with the last
     * cache selection when they rebuild.
     */
    @volatile private[this] var nodeIds: Seq[UUID] = VisorGuiModel.cindy.nodeIds

    @volatile private[this] var cacheNames = Seq.empty[String]

    /** Caches panel listener. */
    val cacheLsnr = new VisorRelatedPanelListener[String] {
        @impl def onRelatedChanged(related: Seq[String]) {
            cacheNames = related

            // The whole list is replaced rather than edited, so a reader of series gets either the
            // old list or the new one.
            curSeries = makeSeries(nodeIds, cacheNames)

            fireModelChanged()
        }
    }

    /** Nodes panel listener. */
    val nodeLsnr = new VisorRelatedPanelListener[UUID] {
        @impl def onRelatedChanged(related: Seq[UUID]) {
            nodeIds = related

            curSeries = makeSeries(nodeIds, cacheNames)

            fireModelChanged()
        }
    }

    /**
     * Current series.
     */
    @impl def series: Seq[VisorTimeLineChartSeries] = curSeries

    /**
     * Filter Y axis values.
     *
     * @param min Minimal value in current dataset.
     * @param max Maximum value in current dataset.
     */
     override def filterYAxis(min: Double, max: Double): (Double, Double) = {
        // _1 is min, _2 is max.
        (0d,
            if (max <= 1d)
                VisorCachesSizesChartModel.DFLT_Y_AXIS_MAX
            else
                (max * 1.05d).ceil
        )
    }

    /**
     * Construct series.
     *
     * @param nids Selected nodes Ids.
     * @param caches Selected caches names.
     * @return New series.
     */
    private[this] def makeSeries(nids: Seq[UUID], caches: Seq[String]): Seq[VisorTimeLineChartSeries] = {
        val newSeq = IndexedSeq(
            new VisorCacheSizeSeries(nids, caches, prefGrp, prefName),
            new VisorCacheNearSizeSeries(nids, caches, prefGrp, prefName),
            new VisorCacheDHTSizeSeries(nids, caches, prefGrp, prefName),
            new VisorCachePrimarySizeSeries(nids, caches, prefGrp, prefName),
            new VisorCacheSwapKeysSeries(nids, caches, prefGrp, prefName)
        )

        // Passes the outgoing series along with the new ones to the inherited retainSeries.
        retainSeries(curSeries, newSeq)

        newSeq
    }
}

/**
 * filterYAxis uses DFLT_Y_AXIS_MAX when the data maximum is at most 1, so a max of 0.5 gives (0,
 * 40.0). Larger maxima get 5% headroom rounded up: 3.2 gives 4.0 and 50 gives 53.0.
 */
object VisorCachesSizesChartModel {
    /** Default Y axis maximum value. */
    private final val DFLT_Y_AXIS_MAX = 40
}
