/*
 * Charts the size, near size, DHT size, primary size and swap key count of one cache across its
 * nodes on a numeric axis. The series are first built from the node IDs that key the GUI model's
 * node map for the cache. After that, onRelatedChanged rebuilds them, passes the old and new
 * series to retainSeries and notifies listeners.
 */
package org.renvano.visor.gui.charts.models

import org.renvano.grid.util.scala.impl
import java.util.UUID
import org.renvano.visor.gui.charts.series._
import org.renvano.visor.gui.charts.timeline._
import org.renvano.visor.gui.common.VisorRelatedPanelListener
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.charts.axis.VisorNumberChartAxis

/**
 * Cache time line chart model.
 *
 * @param cacheName Cache name.
 * @param prefGrp Preferences group.
 */
class VisorCacheSizesChartModel(cacheName: String, prefGrp: String)
    extends VisorTimeLineChartModel with VisorRelatedPanelListener[UUID] {

    assert(cacheName != null)

    @impl val prefName = "cacheSizes"

    @impl val spanPrefName = "%s.%s.span".format(prefGrp, prefName)

    /** Cache names. */
    private[this] val caches = Seq(cacheName)

    /** Current series. */
    @volatile private[this] var curSeries: Seq[VisorTimeLineChartSeries] =
        // caches must already be set here because makeSeries reads it; curSeries itself is still
        // null, so retainSeries first receives null.
        makeSeries(VisorGuiModel.cindy.cacheNodes(cacheName).keySet.toSeq)

    /** Fixed chart Y axis. */
    @impl val yAxis = new VisorNumberChartAxis()

    /** Updates data model when related grid nodes changed. */
    @impl def onRelatedChanged(related: Seq[UUID]) {
        // The volatile write happens before fireModelChanged, so a series call made during the
        // notification returns the rebuilt list.
        curSeries = makeSeries(related)

        fireModelChanged()
    }

    /** Gets series. */
    @impl def series = curSeries // No need to synchronize on volatile variable.

    /**
     * Takes minimum and maximum Y values of visible series as arguments and return oy axis range for corresponding
     * visible diapason.
     *
     * @param min Minimum Y value of visible series.
     * @param max Maximum Y value of visible series.
     * @return Y-axis range for corresponding diapason.
     */
    override def filterYAxis(min: Double, max: Double): (Double, Double) = {
        (0.0, if (max <= 1.0) VisorCacheSizesChartModel.DFLT_Y_AXIS_MAX else (max * 1.05).ceil)
    }

    /**
     * Construct series for given node IDs.
     *
     * @param nids Node ids to build data series for.
     * @return Data series for given node IDs.
     */
    private[this] def makeSeries(nids: Seq[UUID]): Seq[VisorTimeLineChartSeries] = {
        val newSeries = IndexedSeq(
            new VisorCacheSizeSeries(nids, caches, prefGrp, prefName),
            new VisorCacheNearSizeSeries(nids, caches, prefGrp, prefName),
            new VisorCacheDHTSizeSeries(nids, caches, prefGrp, prefName),
            new VisorCachePrimarySizeSeries(nids, caches, prefGrp, prefName),
            new VisorCacheSwapKeysSeries(nids, caches, prefGrp, prefName))

        retainSeries(curSeries, newSeries)

        newSeries
    }
}

/**
 * filterYAxis always starts at 0. A max of 1.0 or less gives a top of DFLT_Y_AXIS_MAX, which is
 * 40. A max of 10 gives ceil(10.5) = 11, which leaves about 5 percent headroom.
 */
object VisorCacheSizesChartModel {
    /** Default Y axis maximum. */
    final private val DFLT_Y_AXIS_MAX = 40
}
