/*
 * Feeds a time-line chart with minimum, average and maximum streamer execution time series for the
 * selected nodes and streamers, on a millisecond Y axis. Node-selection events and streamer-update
 * callbacks each replace one volatile input, rebuild all three series from both inputs and then
 * fire a model change. The Y range always starts at zero: a peak of at most 4.0 keeps the default
 * top of 4.0, while a peak of 10 is raised to ceil(10.5) = 11.
 */
package org.renvano.visor.gui.charts.models

import java.util.UUID

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.charts.timeline.{VisorTimeLineChartSeries, VisorTimeLineChartModel}
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.nodes.{VisorNodesSelectionEvent, VisorNodesSelectionListener}
import org.renvano.visor.gui.tabs.streamer.VisorStreamersUpdateListener
import org.renvano.visor.gui.charts.axis.VisorMsChartAxis
import org.renvano.visor.gui.charts.series.{VisorStreamersMaxExecutionTime, VisorStreamersAverageExecutionTime, VisorStreamersMinExecutionTime}

/**
 * Streamer times chart model.
 */
class VisorStreamerTimesChartModel extends VisorTimeLineChartModel with VisorNodesSelectionListener with VisorStreamersUpdateListener {
    @volatile private[this] var nids: Seq[UUID] = VisorGuiModel.cindy.nodeIds.toSeq

    /**
     * Empty until the first streamer-update callback, so the series built at construction get an
     * empty streamer list.
     */
    @volatile private[this] var streamers: Seq[String] = Seq.empty[String]

    @volatile private[this] var seq: Seq[VisorTimeLineChartSeries] = makeSeries(nids, streamers)

    @impl def series = seq

    @impl val yAxis = new VisorMsChartAxis

    @impl def pointTipFormat = null

    @impl def onChange(e: VisorNodesSelectionEvent) {
        nids = e.nodeIds

        seq = makeSeries(nids, streamers)

        fireModelChanged()
    }

    /**
     * Only the name list changes here; the node ids kept from the last selection event are reused
     * when the series are rebuilt.
     */
    @impl def onStreamersDataChanged(streamerNames: Seq[String]) {
        streamers = streamerNames

        seq = makeSeries(nids, streamers)

        fireModelChanged()
    }

    /**
     * Y-axis filter.
     *
     * @param min Min value.
     * @param max Max value.
     */
    override def filterYAxis(min: Double, max: Double): (Double, Double) = {
        (0.0, if (max <= 4.0) VisorStreamerTimesChartModel.DEFAULT_Y_AXIS_MAX else math.ceil(max * 1.05))
    }

    /**
     *
     * @param nids Selected node ids.
     * @return New series.
     */
    private def makeSeries(nids: Seq[UUID], streamers: Seq[String]): Seq[VisorTimeLineChartSeries] = {
        val newSeq = IndexedSeq[VisorTimeLineChartSeries](
            new VisorStreamersMinExecutionTime(nids, streamers),
            new VisorStreamersAverageExecutionTime(nids, streamers),
            new VisorStreamersMaxExecutionTime(nids, streamers)
        )

        retainSeries(seq, newSeq)

        newSeq
    }
}

/**
 * Companion object.
 */
object VisorStreamerTimesChartModel {
    /** Default Y-axis max value. */
    private final val DEFAULT_Y_AXIS_MAX = 4.0
}
