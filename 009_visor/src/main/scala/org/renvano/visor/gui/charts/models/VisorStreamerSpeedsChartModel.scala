/*
 * Feeds a time-line chart with streamer throughput and failure series for the selected nodes and
 * streamers, on a plain number Y axis. Selection events and streamer-update callbacks each swap
 * one volatile input, rebuild both series from the current pair and then fire a model change. The
 * Y range always starts at zero: a peak of at most 1.0 gives the fixed top of 40, while a peak of
 * 10 gives ceil(10.5) = 11, about five percent headroom.
 */
package org.renvano.visor.gui.charts.models

import java.util.UUID

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.charts.timeline.{VisorTimeLineChartSeries, VisorTimeLineChartModel}
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.nodes.{VisorNodesSelectionEvent, VisorNodesSelectionListener}
import org.renvano.visor.gui.tabs.streamer.VisorStreamersUpdateListener
import org.renvano.visor.gui.charts.axis.VisorNumberChartAxis
import org.renvano.visor.gui.charts.series.{VisorStreamersThroughputSeries, VisorStreamersFailuresSeries}

/**
 * Streamer speeds chart model.
 */
class VisorStreamerSpeedsChartModel extends VisorTimeLineChartModel with VisorNodesSelectionListener with VisorStreamersUpdateListener {
    @volatile private[this] var nids: Seq[UUID] = VisorGuiModel.cindy.nodeIds.toSeq

    @volatile private[this] var streamers: Seq[String] = Seq.empty[String]

    @volatile private[this] var seq: Seq[VisorTimeLineChartSeries] = makeSeries(nids, streamers)

    @impl def series = seq

    @impl val yAxis = new VisorNumberChartAxis

    @impl def pointTipFormat = null

    @impl def onChange(e: VisorNodesSelectionEvent) {
        nids = e.nodeIds

        seq = makeSeries(nids, streamers)

        fireModelChanged()
    }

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
        (0.0, if (max <= 1.0) VisorStreamerSpeedsChartModel.DEFAULT_Y_AXIS_MAX else math.ceil(max * 1.05))
    }

    /**
     *
     * @param nids Selected node ids.
     * @return New series.
     */
    private def makeSeries(nids: Seq[UUID], streamers: Seq[String]): Seq[VisorTimeLineChartSeries] = {
        // Built fresh on every change. retainSeries is given the current seq before it is
        // replaced, so it runs while the old series are still published.
        val newSeq = IndexedSeq[VisorTimeLineChartSeries](
            new VisorStreamersThroughputSeries(nids, streamers),
            new VisorStreamersFailuresSeries(nids, streamers)
        )

        retainSeries(seq, newSeq)

        newSeq
    }
}

/**
 * Companion object.
 */
object VisorStreamerSpeedsChartModel {
    /** Default Y-axis max value. */
    private final val DEFAULT_Y_AXIS_MAX = 40
}
