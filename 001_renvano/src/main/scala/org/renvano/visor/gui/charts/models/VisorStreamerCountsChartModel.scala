/*
 * Supplies a time-line chart with four streamer count series, current and max for both active and
 * waiting, filtered by the selected nodes and streamers. Each listener stores the new selection,
 * rebuilds the series with makeSeries and then fires a model change. makeSeries takes the
 * selection as arguments but still reads seq for the series being replaced. The Y axis starts at
 * zero and uses the companion's default of 40 when the maximum is at most 1, so max 0.5 gives (0,
 * 40) while max 20 gives (0, 21).
 */
package org.renvano.visor.gui.charts.models

import java.util.UUID
import org.renvano.visor.gui.charts.axis.VisorNumberChartAxis
import org.renvano.visor.gui.charts.timeline.{VisorTimeLineChartModel, VisorTimeLineChartSeries}
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.nodes.{VisorNodesSelectionEvent, VisorNodesSelectionListener}
import org.renvano.visor.gui.tabs.streamer.VisorStreamersUpdateListener
import org.renvano.visor.gui.charts.series._
import org.renvano.grid.util.scala.impl

/**
 * ==Overview==
 * Contains data model for time line chart for streamer counts.
 */
class VisorStreamerCountsChartModel(prefGroup: String) extends VisorTimeLineChartModel
    with VisorNodesSelectionListener with VisorStreamersUpdateListener{
    /** Preferences name. */
    @impl val prefName = "streamerCounts"

    /** Preferences name for span. */
    @impl val spanPrefName = "%s.%s.span".format(prefGroup, prefName)

    /** Currently selected node IDs. */
    @volatile private[this] var nids = VisorGuiModel.cindy.nodeIds.toSeq

    /** Currently selected streamer names. */
    @volatile private[this] var streamers = Seq.empty[String]

    /** Currently displayed series. */
    @volatile private[this] var seq = makeSeries(nids, streamers)

    /** Short y-axis descriptor. */
    @impl val yAxis = new VisorNumberChartAxis()

    /** Currently displayed series. */
    @impl def series: Seq[VisorTimeLineChartSeries] = seq

    /** No custom tool tip for chart point. */
    @impl def pointTipFormat: Null = {
        null
    }

    /** Fixes lower Y-axis bound at zero and keeps a default upper bound for small values. */
    override def filterYAxis(min: Double, max: Double): (Double, Double) =
        (0d, (if (max <= 1) VisorStreamerCountsChartModel.DEFAULT_Y_AXIS_MAX else max * 1.05d).ceil)

    /**
     * Create chart series for given nodes IDs and streamers.
     */
    private[this] def makeSeries(nids: Seq[UUID], streamers: Seq[String]): Seq[VisorTimeLineChartSeries] = {
        // Four series in a fixed order, active current and max then waiting current and max, all
        // sharing one node and streamer filter.
        val newSeq = IndexedSeq[VisorStreamersSeries](
            new VisorStreamersActiveCurrentCountSeries(nids, streamers, prefGroup, prefName),
            new VisorStreamersActiveMaxCountSeries(nids, streamers, prefGroup, prefName),

            new VisorStreamersWaitingCurrentCountSeries(nids, streamers, prefGroup, prefName),
            new VisorStreamersWaitingMaxCountSeries(nids, streamers, prefGroup, prefName)
        )

        // At construction seq is still unassigned when its own initializer calls this, so the
        // first call receives null. Later calls receive the list being replaced.
        retainSeries(seq, newSeq)

        newSeq
    }

    /**
     * Node selection listener.
     */
    @impl def onNodesSelectionChange(e: VisorNodesSelectionEvent) {
        nids = e.nodeIds

        // Passes the field just written, so the new series use the event's node IDs together with
        // the current streamers.
        seq = makeSeries(nids, streamers)

        fireModelChanged()
    }

    /**
     * Streamers selection listener.
     */
    @impl def onStreamersSelectionChanged(streamerNames: Seq[String]) {
        streamers = streamerNames

        seq = makeSeries(nids, streamers)

        // Notifies only after seq has been replaced.
        fireModelChanged()
    }
}

/**
 * Companion object.
 */
object VisorStreamerCountsChartModel {
    /** Default maximum for Y axis. */
    private final val DEFAULT_Y_AXIS_MAX = 40
}
