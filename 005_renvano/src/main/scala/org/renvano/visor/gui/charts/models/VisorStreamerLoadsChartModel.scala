/*
 * Supplies a timeline chart of streamer load with node CPU and GC CPU usage on a percent axis.
 * Selected nodes and streamer names are kept in volatile fields. Either callback updates its
 * field, rebuilds all three series and fires a model change. The Y range ignores the data and
 * always returns Y_AXIS_PERCENT_PAIR.
 */
package org.renvano.visor.gui.charts.models

import java.util.UUID

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.charts.axis.VisorPercentChartAxis
import org.renvano.visor.gui.charts.series._
import org.renvano.visor.gui.charts.timeline.{VisorTimeLineChartModel, VisorTimeLineChartSeries}
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.nodes.{VisorNodesSelectionEvent, VisorNodesSelectionListener}
import org.renvano.visor.gui.tabs.streamer.VisorStreamersUpdateListener

/**
 * Chart model for streamer load and CPU usage.
 */
class VisorStreamerLoadsChartModel extends VisorTimeLineChartModel
    with VisorNodesSelectionListener with VisorStreamersUpdateListener {
    /**
     * Volatile because callbacks replace these fields while series may be read by another thread.
     */
    @volatile private[this] var nids: Seq[UUID] = _
    @volatile private[this] var streamers: Seq[String] = _

    @volatile private[this] var seq: Seq[VisorTimeLineChartSeries] = _

    nids = VisorGuiModel.cindy.nodeIds.toSeq
    streamers = Seq.empty
    seq = makeSeries(nids, streamers)

    @impl val yAxis = new VisorPercentChartAxis

    /**
     * @return Sequence of series in this model.
     */
    @impl def series: Seq[VisorTimeLineChartSeries] = seq

    /**
     * @return How to format point in tool tip.
     */
    @impl def pointTipFormat: Null = null

    /**
     * Nodes selection change callback.
     *
     * @param e Nodes selection change event.
     */
    @impl def onChange(e: VisorNodesSelectionEvent) {
        // makeSeries gets both the new nodes and the last streamer names, so neither selection is
        // lost.
        nids = e.nodeIds

        seq = makeSeries(nids, streamers)

        fireModelChanged()
    }

    /**
     * Streamers data change callback.
     *
     * @param streamerNames Sequence of streamer names.
     */
    @impl def onStreamersDataChanged(streamerNames: Seq[String]) {
        streamers = streamerNames

        seq = makeSeries(nids, streamers)

        fireModelChanged()
    }

    /** Filter by Y axis values */
    override def filterYAxis(min: Double, max: Double): (Double, Double) = Y_AXIS_PERCENT_PAIR

    /**
     * Creates sequence of series with given parameters.
     *
     * @param nids Selected nodes IDs.
     * @param streamers Sequence of streamer names.
     */
    private def makeSeries(nids: Seq[UUID], streamers: Seq[String]): Seq[VisorTimeLineChartSeries] = {
        // Only the load series uses the streamer names; the two CPU series depend on the nodes
        // alone, yet they are rebuilt on every streamer update too.
        val newSeq = IndexedSeq(
            new VisorStreamersLoadSeries(nids, streamers),
            new VisorCpuUsageSeries(nids),
            new VisorGcCpuUsageSeries(nids)
        )

        // seq still refers to the previous series, or null on the first call from the constructor.
        retainSeries(seq, newSeq)

        newSeq
    }
}
