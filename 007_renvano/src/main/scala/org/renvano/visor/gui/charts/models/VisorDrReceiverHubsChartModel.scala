/*
 * Feeds a time-line chart with two series, batches received and entries received, for a set of
 * node IDs. The initial set comes from VisorGuiModel.cindy.drReceiveDataNodes, and
 * onRelatedChanged rebuilds both series for new IDs and then notifies listeners. The Y axis always
 * starts at zero.
 */
package org.renvano.visor.gui.charts.models

import java.util.UUID

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.charts.axis.VisorNumberChartAxis
import org.renvano.visor.gui.charts.series.{VisorDrReceiverHubBatchesReceivedSeries, VisorDrReceiverHubEntriesReceivedSeries, VisorDrReceiverHubSeries}
import org.renvano.visor.gui.charts.timeline.VisorTimeLineChartSeries
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.charts.timeline.VisorTimeLineChartModel
import org.renvano.visor.gui.common.VisorRelatedPanelListener

/**
 * Receiver hubs chart model.
 */
class VisorDrReceiverHubsChartModel(prefGrp: String) extends VisorTimeLineChartModel with VisorRelatedPanelListener[UUID] {
    /** @inheritdoc */
    @impl val prefName = "drReceiveHubs"

    /** @inheritdoc */
    @impl val spanPrefName = "%s.%s.span".format(prefGrp, prefName)

    /** @inheritdoc */
    @impl val yAxis =  new VisorNumberChartAxis()

    @volatile private[this] var curSeries = makeSeries(VisorGuiModel.cindy.drReceiveDataNodes)

    /** Default value for Y axis maximum. */
    private[this] val DFLT_Y_AXIS_MAX = 10

    /**
     * @param nids Nodes IDs.
     * @return New series.
     */
    private[this] def makeSeries(nids: Seq[UUID]): Seq[VisorTimeLineChartSeries] = {
        val newSeries = IndexedSeq[VisorDrReceiverHubSeries](
            new VisorDrReceiverHubBatchesReceivedSeries(nids, prefGrp, prefName),
            new VisorDrReceiverHubEntriesReceivedSeries(nids, prefGrp, prefName)
        )

        // Gets the sequence being replaced. On the very first call, made while curSeries is still
        // being initialized, that sequence is null.
        retainSeries(curSeries, newSeries)

        newSeries
    }

    /** @inheritdoc */
    @impl def series: Seq[VisorTimeLineChartSeries] = {
        curSeries
    }

    /** @inheritdoc */
    @impl def onRelatedChanged(related: Seq[UUID]) {
        // The volatile field is replaced before fireModelChanged, so listeners that then call
        // series see the new set.
        curSeries = makeSeries(related)

        fireModelChanged()
    }

    /** @inheritdoc */
    override def filterYAxis(min: Double, max: Double): (Double, Double) =
        // The min argument is ignored. A max of 1 or less gives 10; otherwise 5% headroom is added
        // and rounded up, so a max of 40 gives 42.0.
        Pair(0d, if (max <= 1d) DFLT_Y_AXIS_MAX else (max * 1.05).ceil)
}
