/*
 * Keeps a time-line chart of three series for the selected node IDs and streamer names, and
 * rebuilds them when either selection changes. A listener call first stores the new selection and
 * then builds a new list with makeSeries, which passes the old and new lists to retainSeries. Only
 * after that does it fire a model change.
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
import VisorStreamerTimesChartModel._

/**
 * Streamer times chart model.
 */
class VisorStreamerTimesChartModel(prefGroup: String)
    extends VisorTimeLineChartModel with VisorNodesSelectionListener with VisorStreamersUpdateListener {
    @impl val prefName = "streamerTimes"
    @impl val spanPrefName = "%s.%s.span".format(prefGroup, prefName)

    @volatile private[this] var nids = VisorGuiModel.cindy.nodeIds.toSeq
    @volatile private[this] var streamers: Seq[String] = Seq.empty

    @volatile private[this] var seq = makeSeries(nids, streamers)

    /** Make series list. */
    private[this] def makeSeries(nids: Seq[UUID], streamers: Seq[String]): Seq[VisorTimeLineChartSeries] = {
        val newSeq = IndexedSeq(
            new VisorStreamersMinExecutionTimeSeries(nids, streamers, prefGroup, prefName),
            new VisorStreamersAverageExecutionTimeSeries(nids, streamers, prefGroup, prefName),
            new VisorStreamersMaxExecutionTimeSeries(nids, streamers, prefGroup, prefName)
        )

        retainSeries(seq, newSeq)

        newSeq
    }

    @impl def series = seq

    /**
     * Min is ignored and the range starts at 0. A maximum of 4 or less gives 4.0; otherwise the
     * maximum gets 5% headroom rounded up, so 10 gives 10.5 and then 11.
     */
    override def filterYAxis(min: Double, max: Double) = (0d, if (max <= 4d) DEFAULT_Y_AXIS_MAX else (max * 1.05).ceil)

    @impl val yAxis = new VisorMsChartAxis()

    @impl def pointTipFormat = null

    @impl def onNodesSelectionChange(e: VisorNodesSelectionEvent) {
        nids = e.nodeIds
        seq = makeSeries(nids, streamers)

        fireModelChanged()
    }

    @impl def onStreamersSelectionChanged(streamerNames: Seq[String]) {
        // Assigned before makeSeries so the rebuilt series use the new names, while nids keeps the
        // last node selection.
        streamers = streamerNames
        seq = makeSeries(nids, streamers)

        fireModelChanged()
    }
}

/** Default Y axis maximum. */
object VisorStreamerTimesChartModel {
    private final val DEFAULT_Y_AXIS_MAX = 4.0
}
