/*
 * Keeps a time-line chart of two series built for the selected node IDs and streamer names, and
 * rebuilds them when either selection changes. Each listener stores its argument, calls makeSeries
 * with both current selections, swaps the result into seq and fires a model change, so series then
 * returns the new list. The fields are volatile so that values written during a listener call are
 * seen by other threads reading series.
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
import VisorStreamerSpeedsChartModel._

/**
 * Streamer speeds chart model.
 */
class VisorStreamerSpeedsChartModel(prefGroup: String)
    extends VisorTimeLineChartModel with VisorNodesSelectionListener with VisorStreamersUpdateListener {
    @impl val prefName = "streamerSpeeds"
    @impl val spanPrefName = "%s.%s.span".format(prefGroup, prefName)

    @volatile private[this] var nids = VisorGuiModel.cindy.nodeIds.toSeq
    @volatile private[this] var streamers: Seq[String] = Seq.empty

    @volatile private[this] var seq = makeSeries(nids, streamers)

    /**
     * Create series list.
     *
     * @param nids Selected nodes ids.
     */
    private[this] def makeSeries(nids: Seq[UUID], streamers: Seq[String]): Seq[VisorTimeLineChartSeries] = {
        val newSeq = IndexedSeq(
            new VisorStreamersThroughputSeries(nids, streamers, prefGroup, prefName),
            new VisorStreamersFailuresSeries(nids, streamers, prefGroup, prefName)
        )

        retainSeries(seq, newSeq)

        newSeq
    }

    @impl def series = seq

    /**
     * The range starts at 0. A data maximum of 1 or less gives 40; otherwise the maximum gets 5%
     * headroom rounded up, so 50 gives 52.5 and then 53.
     */
    override def filterYAxis(min: Double, max: Double) = (0d, if (max <= 1d) DEFAULT_Y_AXIS_MAX else (max * 1.05).ceil)

    /**
     * Y axis tick labels for this chart model.
     */
    @impl val yAxis = new VisorNumberChartAxis()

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

/** Default Y axis maximum. */
object VisorStreamerSpeedsChartModel {
    /**
     * An Int, widened to Double where filterYAxis uses it.
     */
    private final val DEFAULT_Y_AXIS_MAX = 40
}
