/*
 * Feeds a time-line chart with four series for a set of node IDs: batches sent, batches acked,
 * entries sent and entries acked. The initial IDs come from VisorGuiModel.cindy.drSendDataNodes.
 * Each call to onRelatedChanged builds a fresh set through makeSeries, which passes the old set to
 * retainSeries, stores the result and fires a model change.
 */
package org.renvano.visor.gui.charts.models

import java.util.UUID

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.charts.axis.VisorNumberChartAxis
import org.renvano.visor.gui.charts.series.{VisorDrSenderDataNodeBatchesAckedSeries, VisorDrSenderDataNodeBatchesSentSeries, VisorDrSenderDataNodeEntriesAckedSeries, VisorDrSenderDataNodeEntriesSentSeries, VisorDrSenderDataNodeSeries}
import org.renvano.visor.gui.charts.timeline.VisorTimeLineChartSeries
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.charts.timeline.VisorTimeLineChartModel
import org.renvano.visor.gui.common.VisorRelatedPanelListener

/**
 * Sender data nodes chart model.
 */
class VisorDrSenderDataNodesChartModel(prefGrp: String) extends VisorTimeLineChartModel with VisorRelatedPanelListener[UUID] {
    /** @inheritdoc */
    @impl val prefName = "drSendDataNodes"

    /** @inheritdoc */
    @impl val spanPrefName = "%s.%s.span".format(prefGrp, prefName)

    /** @inheritdoc */
    @impl val yAxis = new VisorNumberChartAxis()

    /**
     * Volatile, so a sequence assigned in onRelatedChanged is visible to any thread reading
     * series. While this initializer runs, the field is still null.
     */
    @volatile private[this] var curSeries = makeSeries(VisorGuiModel.cindy.drSendDataNodes)

    /** Default value for Y axis maximum. */
    private[this] val DFLT_Y_AXIS_MAX = 10

    /**
     * @param nids Nodes IDs.
     * @return New series.
     */
    private[this] def makeSeries(nids: Seq[UUID]): Seq[VisorTimeLineChartSeries] = {
        val newSeries = IndexedSeq[VisorDrSenderDataNodeSeries](
            new VisorDrSenderDataNodeBatchesSentSeries(nids, prefGrp, prefName),
            new VisorDrSenderDataNodeBatchesAckedSeries(nids, prefGrp, prefName),
            new VisorDrSenderDataNodeEntriesSentSeries(nids, prefGrp, prefName),
            new VisorDrSenderDataNodeEntriesAckedSeries(nids, prefGrp, prefName)
        )

        // Gets the old sequence, which is null only during construction. All four new series are
        // built from the same nids and preference names.
        retainSeries(curSeries, newSeries)

        newSeries
    }

    /** @inheritdoc */
    @impl def series: Seq[VisorTimeLineChartSeries] = {
        curSeries
    }

    /** @inheritdoc */
    @impl def onRelatedChanged(related: Seq[UUID]) {
        // Assigns the field before firing, so listeners that query series get the rebuilt set.
        curSeries = makeSeries(related)

        fireModelChanged()
    }

    /** @inheritdoc */
    override def filterYAxis(min: Double, max: Double): (Double, Double) =
        // The lower bound is fixed at 0. A max of 0.8 gives 10, and a max of 100 gives 105.0.
        Pair(0d, if (max <= 1d) DFLT_Y_AXIS_MAX else (max * 1.05).ceil)
}
