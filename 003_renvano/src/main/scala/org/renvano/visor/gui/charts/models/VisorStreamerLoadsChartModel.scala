/*
 * Keeps a time-line chart of three series built for the selected node IDs and streamer names, and
 * rebuilds them whenever either selection changes. Each listener stores its argument, rebuilds the
 * series list through makeSeries and then fires a model change. The Y range always comes from
 * Y_AXIS_PERCENT_PAIR.
 */
package org.renvano.visor.gui.charts.models

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.charts.axis._
import java.util.UUID
import org.renvano.visor.gui.model._
import org.renvano.visor.gui.tabs.streamer._
import org.renvano.visor.gui.charts.series._
import org.renvano.visor.gui.charts.timeline._
import org.renvano.visor.gui.nodes.{VisorNodesSelectionEvent, VisorNodesSelectionListener}

/**
 * Streamer loads chart model.
 */
class VisorStreamerLoadsChartModel(prefGroup: String)
    extends VisorTimeLineChartModel with VisorNodesSelectionListener with VisorStreamersUpdateListener {
    @impl val prefName = "streamerLoads"
    @impl val spanPrefName = "%s.%s.span".format(prefGroup, prefName)

    @volatile private[this] var nids = VisorGuiModel.cindy.nodeIds.toSeq
    @volatile private[this] var streamers: Seq[String] = Seq.empty

    /**
     * Built from every node ID known to VisorGuiModel.cindy and no streamers. On this first
     * makeSeries call, seq itself is still null because it is being initialised.
     */
    @volatile private[this] var seq = makeSeries(nids, streamers)

    /** Make series list. */
    private[this] def makeSeries(nids: Seq[UUID], streamers: Seq[String]): Seq[VisorTimeLineChartSeries] = {
        val newSeq = IndexedSeq(
            new VisorStreamersLoadSeries(nids, streamers, prefGroup, prefName),
            new VisorCpuUsageSeries(nids, prefGroup, prefName),
            new VisorGcCpuUsageSeries(nids, prefGroup, prefName)
        )

        // The previous list is handed to retainSeries before newSeq replaces it in seq.
        retainSeries(seq, newSeq)

        newSeq
    }

    @impl def series = seq

    /**
     * Ignores min and max, so the range stays the same whatever the data.
     */
    override def filterYAxis(min: Double, max: Double) = Y_AXIS_PERCENT_PAIR

    @impl val yAxis = new VisorPercentChartAxis()

    @impl def pointTipFormat = null

    @impl def onNodesSelectionChange(e: VisorNodesSelectionEvent) {
        nids = e.nodeIds
        seq = makeSeries(nids, streamers)

        fireModelChanged()
    }

    @impl def onStreamersSelectionChanged(streamerNames: Seq[String]) {
        streamers = streamerNames
        seq = makeSeries(nids, streamers)

        fireModelChanged()
    }
}
