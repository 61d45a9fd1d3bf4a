/*
 * Holds two time-line series for DR receiver hubs, batches and entries received, built from the
 * last related selection of node IDs and byte values. onRelatedChanged rebuilds them through
 * makeSeries only when either selection changes, then notifies listeners.
 */
package org.renvano.visor.gui.charts.models

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.charts.axis.VisorNumberChartAxis
import org.renvano.visor.gui.charts.series.{VisorDrReceiverHubBatchesReceivedSeries, VisorDrReceiverHubEntriesReceivedSeries}
import org.renvano.visor.gui.charts.timeline.{VisorTimeLineChartModel, VisorTimeLineChartSeries}
import org.renvano.visor.gui.common.VisorRelatedPanelListener2
import org.renvano.visor.gui.VisorCollectionUtils.different

import java.util.UUID

/**
 * DR receiver hubs chart model.
 */
class VisorDrReceiverHubsChartModel(prefGrp: String) extends VisorTimeLineChartModel with VisorRelatedPanelListener2[UUID, Byte] {
    @impl val prefName = "drReceiverHubs"
    @impl val spanPrefName = "%s.%s.span".format(prefGrp, prefName)
    @impl val yAxis = new VisorNumberChartAxis()

    /**
     * Declared above curSeries because makeSeries reads these fields while the object is still
     * being constructed.
     */
    private[this] var lastNids = Seq.empty[UUID]
    private[this] var lastRmtDC = Seq.empty[Byte]
    /**
     * Volatile so a set replaced in onRelatedChanged is visible to threads that read series.
     */
    @volatile private[this] var curSeries = makeSeries()

    @impl def series: Seq[VisorTimeLineChartSeries] = curSeries

    @impl def onRelatedChanged(first: Seq[UUID], second: Seq[Byte]) {        
        if (different(lastNids, first) || different(lastRmtDC, second)) {
            lastNids = first
            lastRmtDC = second

            // Assigned before fireModelChanged so listeners that read series get the new set.
            curSeries = makeSeries()
            
            fireModelChanged()            
        }
    }

    /**
     * Top used by filterYAxis when max is at most 1. Above that it pads by 5% and rounds up, so 20
     * gives 21 and 7 gives ceil(7.35) = 8. The bottom always stays 0 and min is ignored.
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
        val newSeries = IndexedSeq(
            new VisorDrReceiverHubBatchesReceivedSeries(lastNids, lastRmtDC, prefGrp, prefName),
            new VisorDrReceiverHubEntriesReceivedSeries(lastNids, lastRmtDC, prefGrp, prefName)
        )

        retainSeries(curSeries, newSeries)

        newSeries
    }
}
