/*
 * Supplies two time-line series for DR sender hubs, batches and entries received, keyed by the
 * selected node IDs and cache names. Selection changes arrive through onRelatedChanged, which
 * rebuilds the series with makeSeries and then fires a model change. Identical selections leave
 * the current series untouched and notify no listeners.
 */
package org.renvano.visor.gui.charts.models

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.charts.axis.VisorNumberChartAxis
import org.renvano.visor.gui.charts.series.{VisorDrSenderHubBatchesReceivedSeries, VisorDrSenderHubEntriesReceivedSeries}
import org.renvano.visor.gui.charts.timeline.{VisorTimeLineChartModel, VisorTimeLineChartSeries}
import org.renvano.visor.gui.common.VisorRelatedPanelListener2
import org.renvano.visor.gui.VisorCollectionUtils.different

import java.util.UUID

/**
 * DR sender hubs chart model.
 */
class VisorDrSenderHubsChartModel(prefGrp: String) extends VisorTimeLineChartModel with VisorRelatedPanelListener2[UUID, String] {
    @impl val prefName = "drSenderHubs"
    @impl val spanPrefName = "%s.%s.span".format(prefGrp, prefName)
    /**
     * Number axis whose range filterYAxis fixes.
     */
    @impl val yAxis = new VisorNumberChartAxis()

    private[this] var lastNids = Seq.empty[UUID]
    private[this] var lastCaches = Seq.empty[String]
    private[this] var curSeries = makeSeries()

    /**
     * Returns the set last built by makeSeries, which onRelatedChanged swaps out.
     */
    @impl def series: Seq[VisorTimeLineChartSeries] = curSeries

    @impl def onRelatedChanged(first: Seq[UUID], second: Seq[String]) {        
        if (different(lastNids, first) || different(lastCaches, second)) {
            lastNids = first
            lastCaches = second

            curSeries = makeSeries()
            
            fireModelChanged()            
        }
    }

    /**
     * For a max of 1 or less the axis tops out at 10; for a max of 3 it is ceil(3.15) = 4.
     */
    private[this] val DFLT_Y_AXIS_MAX = 10

    /**
     * Filter Y axis values.
     *
     * @param min Y axis min value.
     * @param max Y axis max value.
     * @return Fixed Y axis min and max values.
     */
    override def filterYAxis(min: Double, max: Double): (Double, Double) = {
        (0d, if (max <= 1d) DFLT_Y_AXIS_MAX.toDouble else (max * 1.05).ceil)
    }

    /**
     * Create new series and pass the previous ones to `retainSeries`.
     *
     * @return Newly created series.
     */
    private[this] def makeSeries(): Seq[VisorTimeLineChartSeries] = {
        // Both series receive the same node IDs, caches and preference keys.
        val newSeries = IndexedSeq(
            new VisorDrSenderHubBatchesReceivedSeries(lastNids, lastCaches, prefGrp, prefName),
            new VisorDrSenderHubEntriesReceivedSeries(lastNids, lastCaches, prefGrp, prefName)
        )

        retainSeries(curSeries, newSeries)

        // Returned rather than stored here; the caller assigns it to curSeries.
        newSeries
    }
}
