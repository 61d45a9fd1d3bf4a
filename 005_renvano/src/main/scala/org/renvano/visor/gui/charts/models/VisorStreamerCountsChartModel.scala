/*
 * Supplies a timeline chart of current and maximum active and waiting counts for the known
 * streamers on the selected nodes. It starts with all GUI-model nodes and no streamers. A node
 * selection change or a streamer list update stores the new value, rebuilds the four series from
 * both fields and fires a model change. The Y axis starts at zero; a max of 1 or less shows up to
 * DEFAULT_Y_AXIS_MAX, otherwise 5% headroom rounded up, so a max of 20 gives (0, 21).
 */
package org.renvano.visor.gui.charts.models

import java.util.UUID

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.charts.axis.VisorNumberChartAxis
import org.renvano.visor.gui.charts.series._
import org.renvano.visor.gui.charts.timeline.{VisorTimeLineChartModel, VisorTimeLineChartSeries}
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.nodes.{VisorNodesSelectionEvent, VisorNodesSelectionListener}
import org.renvano.visor.gui.tabs.streamer.{VisorStreamersUpdateListener}

/**
 * Chart model for streamer active and waiting counts.
 */
class VisorStreamerCountsChartModel extends VisorTimeLineChartModel
    with VisorNodesSelectionListener with VisorStreamersUpdateListener {
    import VisorStreamerCountsChartModel._

    /**
     * Volatile so that values written by the callbacks are visible to a later read of series.
     */
    @volatile private[this] var nids: Seq[UUID] = _
    @volatile private[this] var streamers: Seq[String] = _

    @volatile private[this] var seq: Seq[VisorTimeLineChartSeries] = _

    nids = VisorGuiModel.cindy.nodeIds.toSeq
    streamers = Seq.empty
    seq = makeSeries(nids, streamers)

    @impl val yAxis = new VisorNumberChartAxis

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
        nids = e.nodeIds

        // The current streamers are passed with the new node IDs, so the streamer filter is kept
        // across node changes.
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

        // Only the streamer names change here, and the last node selection is reused.
        seq = makeSeries(nids, streamers)

        fireModelChanged()
    }

    /** Filter by Y axis values */
    override def filterYAxis(min: Double, max: Double): (Double, Double) =
        (0d, if (max <= 1) DEFAULT_Y_AXIS_MAX else (max * 1.05).ceil)

    /**
     * Creates sequence of series with given parameters.
     *
     * @param nids Selected nodes IDs.
     * @param streamers Sequence of streamer names.
     */
    private def makeSeries(nids: Seq[UUID], streamers: Seq[String]): Seq[VisorTimeLineChartSeries] = {
        val newSeq = IndexedSeq(
            new VisorStreamersActiveCurrentCountSeries(nids, streamers),
            new VisorStreamersActiveMaxCountSeries(nids, streamers),
            new VisorStreamersWaitingCurrentCountSeries(nids, streamers),
            new VisorStreamersWaitingMaxCountSeries(nids, streamers)
        )

        // seq is still the old sequence at this point, and null during construction, since the
        // field is reassigned only after this method returns.
        retainSeries(seq, newSeq)

        newSeq
    }
}

/**
 * Companion object.
 */
object VisorStreamerCountsChartModel {
    /** Default Y axis maximum value */
    private final val DEFAULT_Y_AXIS_MAX = 40
}
