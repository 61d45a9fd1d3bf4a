/*
 * Feeds a time-line chart with two series, batches received and entries received, for a set of
 * node IDs. It is seeded with VisorGuiModel.cindy.drReceiveDataNodes and rebuilt on each
 * onRelatedChanged call. The Y axis always starts at zero.
 */
package org.renvano.visor.gui.charts.models

import java.util.UUID

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.charts.axis.VisorNumberChartAxis
import org.renvano.visor.gui.charts.series.{VisorDrSenderHubBatchesReceivedSeries, VisorDrSenderHubEntriesReceivedSeries, VisorDrSenderHubSeries}
import org.renvano.visor.gui.charts.timeline.VisorTimeLineChartSeries
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.charts.timeline.VisorTimeLineChartModel
import org.renvano.visor.gui.common.VisorRelatedPanelListener

/**
 * Sender hubs chart model.
 */
class VisorDrSenderHubsChartModel(prefGrp: String) extends VisorTimeLineChartModel with VisorRelatedPanelListener[UUID] {
    /** @inheritdoc */
    @impl val prefName = "drSndHubs"

    /** @inheritdoc */
    @impl val spanPrefName = "%s.%s.span".format(prefGrp, prefName)

    /** @inheritdoc */
    @impl val yAxis =  new VisorNumberChartAxis()

    /**
     * Volatile, so a replacement made in onRelatedChanged is seen by later readers of series.
     */
    @volatile private[this] var curSeries = makeSeries(VisorGuiModel.cindy.drReceiveDataNodes)

    /** Default value for Y axis maximum. */
    private[this] val DFLT_Y_AXIS_MAX = 10

    /**
     * @param nids Nodes IDs.
     * @return New series.
     */
    private[this] def makeSeries(nids: Seq[UUID]): Seq[VisorTimeLineChartSeries] = {
        val newSeries = IndexedSeq[VisorDrSenderHubSeries](
            new VisorDrSenderHubBatchesReceivedSeries(nids, prefGrp, prefName),
            new VisorDrSenderHubEntriesReceivedSeries(nids, prefGrp, prefName)
        )

        // Gets the sequence being replaced, which is null on the call made from the field
        // initializer.
        retainSeries(curSeries, newSeries)

        newSeries
    }

    /** @inheritdoc */
    @impl def series: Seq[VisorTimeLineChartSeries] = {
        curSeries
    }

    /** @inheritdoc */
    @impl def onRelatedChanged(related: Seq[UUID]) {
        // Replaces the field before fireModelChanged, so listeners see the new series.
        curSeries = makeSeries(related)

        fireModelChanged()
    }

    /** @inheritdoc */
    override def filterYAxis(min: Double, max: Double): (Double, Double) =
        // The min argument is unused. A max of 1 or less yields 10; a max of 20 yields 21.0.
        Pair(0d, if (max <= 1d) DFLT_Y_AXIS_MAX else (max * 1.05).ceil)
}
