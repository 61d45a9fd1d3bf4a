/*
 * Feeds a time-line chart with three series for the selected nodes (streamer load, CPU usage and
 * GC CPU usage) on a percent Y axis. Node-selection events and streamer-update callbacks each
 * replace one input, rebuild the whole series list from both inputs and then fire a model change
 * so the chart redraws.
 */
package org.renvano.visor.gui.charts.models

import java.util.UUID

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.charts.timeline.{VisorTimeLineChartSeries, VisorTimeLineChartModel}
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.nodes.{VisorNodesSelectionEvent, VisorNodesSelectionListener}
import org.renvano.visor.gui.tabs.streamer.VisorStreamersUpdateListener
import org.renvano.visor.gui.charts.axis.VisorPercentChartAxis
import org.renvano.visor.gui.charts.series.{VisorGcCpuUsageChartSeries, VisorCpuUsageChartSeries, VisorStreamersLoadSeries}

/**
 * Streamer loads chart model.
 */
class VisorStreamerLoadsChartModel extends VisorTimeLineChartModel with VisorNodesSelectionListener with VisorStreamersUpdateListener {
    /**
     * Starts from every node id VisorGuiModel.cindy knows, until the first selection event narrows
     * it. It is declared before seq because seq's initializer passes it to makeSeries.
     */
    @volatile private[this] var nids: Seq[UUID] = VisorGuiModel.cindy.nodeIds.toSeq

    @volatile private[this] var streamers: Seq[String] = Seq.empty[String]

    @volatile private[this] var seq: Seq[VisorTimeLineChartSeries] = makeSeries(nids, streamers)

    @impl def series = seq

    @impl val yAxis = new VisorPercentChartAxis

    @impl def pointTipFormat = null

    /**
     * Stores the new ids before rebuilding, because makeSeries reads both inputs. Firing only
     * after seq is replaced means listeners read the new series.
     */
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
    override def filterYAxis(min: Double, max: Double): (Double, Double) = Y_AXIS_PERCENT_PAIR

    /**
     *
     * @param nids Selected node ids.
     * @return New series.
     */
    private def makeSeries(nids: Seq[UUID], streamers: Seq[String]): Seq[VisorTimeLineChartSeries] = {
        val newSeq = IndexedSeq[VisorTimeLineChartSeries](
            new VisorStreamersLoadSeries(nids, streamers),
            new VisorCpuUsageChartSeries(nids),
            new VisorGcCpuUsageChartSeries(nids)
        )

        retainSeries(seq, newSeq)

        newSeq
    }
}
