/*
 * Builds four time-line series for current and maximum active and waiting streamer counts, scoped
 * to the selected node IDs and streamer names. Node and streamer selection callbacks store the new
 * filter, rebuild the series through makeSeries and fire a model change; the filter fields and the
 * series list are volatile and swapped whole.
 */
package org.renvano.visor.gui.charts.models

import java.util.UUID

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.charts.axis.VisorNumberChartAxis
import org.renvano.visor.gui.charts.series._
import org.renvano.visor.gui.charts.timeline.{VisorTimeLineChartSeries, VisorTimeLineChartModel}
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.nodes.{VisorNodesSelectionEvent, VisorNodesSelectionListener}
import org.renvano.visor.gui.tabs.streamer.VisorStreamersUpdateListener

/**
 * Model for streamers counts chart.
 */
class VisorStreamerCountsChartModel(prefGroup: String)
    extends VisorTimeLineChartModel with VisorNodesSelectionListener with VisorStreamersUpdateListener {
    /** Preferences unique ID. */
    @impl val prefName = "streamerCounts"

    /** Preferences unique ID. */
    @impl val spanPrefName = "%s.%s.span".format(prefGroup, prefName)

    /**
     * Starts with every node ID from VisorGuiModel.cindy, while streamer names stay empty until
     * the first streamer selection.
     */
    @volatile private[this] var nids: Seq[UUID] = VisorGuiModel.cindy.nodeIds.toSeq

    @volatile private[this] var streamers: Seq[String] = Seq.empty

    /** Series. */
    @volatile private[this] var seq: Seq[VisorTimeLineChartSeries] = makeSeries(nids, streamers)

    /** Y axis descriptor. */
    @impl val yAxis = new VisorNumberChartAxis

    /** Series. */
    @impl def series: Seq[VisorTimeLineChartSeries] = seq

    /** Buffer to format tool tip about this chart point. */
    @impl def pointTipFormat = null

    /**
     * Takes the filters as parameters, and the callbacks pass the fields after updating them;
     * during construction seq is still null when retainSeries is called.
     */
    private[this] def makeSeries(nids: Seq[UUID], streamers: Seq[String]): Seq[VisorTimeLineChartSeries] = {
        val newSeq = IndexedSeq(
            new VisorStreamersActiveCurrentCountSeries(nids, streamers, prefGroup, prefName),
            new VisorStreamersActiveMaxCountSeries(nids, streamers, prefGroup, prefName),
            new VisorStreamersWaitingCurrentCountSeries(nids, streamers, prefGroup, prefName),
            new VisorStreamersWaitingMaxCountSeries(nids, streamers, prefGroup, prefName)
        )

        retainSeries(seq, newSeq)

        newSeq
    }

    /**
     * Nodes selection change callback.
     *
     * @param e Nodes selection change event.
     */
    @impl def onNodesSelectionChange(e: VisorNodesSelectionEvent) {
        nids = e.nodeIds

        // Rebuild only after nids is stored, and fire only after seq is replaced so listeners read
        // the new series.
        seq = makeSeries(nids, streamers)

        fireModelChanged()
    }

    /**
     * Streamers selection change callback.
     *
     * @param streamerNames Streamer names to show data for.
     */
    @impl def onStreamersSelectionChanged(streamerNames: Seq[String]) {
        streamers = streamerNames

        seq = makeSeries(nids, streamers)

        fireModelChanged()
    }

    /**
     * A max of 1 or less gives a fixed 0 to 40 range from DEFAULT_Y_AXIS_MAX; otherwise 5%
     * headroom is rounded up, so a max of 20 gives 0 to 21.
     */
    override def filterYAxis(min: Double, max: Double): (Double, Double) = {
        if (max <= 1) 0.0 -> VisorStreamerCountsChartModel.DEFAULT_Y_AXIS_MAX else 0.0 -> (max * 1.05).ceil
    }
}

object VisorStreamerCountsChartModel {
    /** Default Y axis max value. */
    private final val DEFAULT_Y_AXIS_MAX = 40
}
