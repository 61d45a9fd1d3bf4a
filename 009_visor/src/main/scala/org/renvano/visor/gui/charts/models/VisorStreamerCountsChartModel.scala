/*
 * Feeds a time-line chart with four streamer series (active and waiting, each as current and
 * maximum) built from two inputs: the selected node IDs and the known streamer names. Each input
 * has its own listener, which stores the new value, rebuilds all series from both stored values
 * and fires a model change. Streamer names start empty, so the series exist before any streamer
 * data arrives.
 */
package org.renvano.visor.gui.charts.models

import org.renvano.visor.gui.charts.axis.VisorNumberChartAxis
import org.renvano.visor.gui.charts.series._
import org.renvano.visor.gui.common.charts.timeline.{VisorTimeLineChartModel, VisorTimeLineChartSeries}
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.nodes.{VisorNodesSelectionEvent, VisorNodesSelectionListener}
import org.renvano.visor.gui.tabs.streamer.VisorStreamersUpdateListener

import java.util.UUID
import org.renvano.grid.util.scala.impl

import VisorStreamerCountsChartModel._

/**
 * Streams counts chart model implementation.
 */
class VisorStreamerCountsChartModel extends VisorTimeLineChartModel with VisorNodesSelectionListener with
    VisorStreamersUpdateListener {
    /** Current nodes IDs. */
    @volatile private[this] var nids = VisorGuiModel.cindy.nodeIds().toSeq

    /** Current streamers list. */
    @volatile private[this] var streamers = Seq.empty[String]

    @volatile private[this] var seq = makeSeries(nids, streamers)

    /**
     * Creates chart series for given node IDs and streamers.
     *
     * @param nids Node IDs to create series for.
     * @param streamers Streamers names to create series for.
     */
    private[this] def makeSeries(nids: Seq[UUID], streamers: Seq[String]): Seq[VisorTimeLineChartSeries] = {
        val newSeq = IndexedSeq(
            new VisorStreamersActiveCurrentCount(nids, streamers),
            new VisorStreamersActiveMaxCount(nids, streamers),
            new VisorStreamersWaitingCurrentCount(nids, streamers),
            new VisorStreamersWaitingMaxCount(nids, streamers)
        )

        retainSeries(seq, newSeq)

        newSeq
    }

    /**
     * Nodes selection change listener.
     */
    @impl def onChange(e: VisorNodesSelectionEvent) {
        nids = e.nodeIds

        // Reuses the last stored streamer names, so only the input that changed is replaced.
        seq = makeSeries(nids, streamers)

        fireModelChanged()
    }

    /**
     * Streamers data change listener.
     */
    @impl def onStreamersDataChanged(streamerNames: Seq[String]) {
        streamers = streamerNames

        // Reuses the last stored node IDs for the same reason.
        seq = makeSeries(nids, streamers)

        fireModelChanged()
    }

    @impl def series: Seq[VisorTimeLineChartSeries] = seq

    @impl val yAxis: VisorNumberChartAxis = new VisorNumberChartAxis

    /**
     * Unlike the job charts, the default applies only up to 1.0. A max of 0.5 yields (0, 40),
     * while a max of 2 becomes 2.1 and rounds up to (0, 3).
     */
    override def filterYAxis(min: Double, max: Double): (Double, Double) = {
        (0d, if (max <= 1.0) DEFAULT_Y_AXIS_MAX else (max * 1.05) ceil)
    }

    @impl def pointTipFormat = null
}

/**
 * Streamer counts chart model companion object.
 */
object VisorStreamerCountsChartModel {
    /** Default maximum for Y axis. */
    private final val DEFAULT_Y_AXIS_MAX = 40
}
