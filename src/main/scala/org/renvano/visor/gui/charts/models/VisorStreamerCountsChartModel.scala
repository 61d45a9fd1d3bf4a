/*
 * Supplies a time-line chart with four streamer count series: active and waiting, each as current
 * and maximum. Two filters drive it, the related node IDs and the selected streamer names. A
 * change to either filter replaces its field, rebuilds all series from both current filters and
 * notifies listeners. Before any filter arrives, the chart uses every node the GUI model knows and
 * an empty streamer list.
 */
package org.renvano.visor.gui.charts.models

import java.util.UUID

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.charts.axis.VisorNumberChartAxis
import org.renvano.visor.gui.charts.series._
import org.renvano.visor.gui.charts.timeline.{VisorTimeLineChartModel, VisorTimeLineChartSeries}
import org.renvano.visor.gui.common.VisorRelatedPanelListener
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.tabs.streamer.VisorStreamersUpdateListener

import VisorStreamerCountsChartModel._

/**
 * Streamer counts chart model.
 *
 * @param prefGrp Preferences group.
 */
class VisorStreamerCountsChartModel(prefGrp: String)
    extends VisorTimeLineChartModel with VisorRelatedPanelListener[UUID] with VisorStreamersUpdateListener {
    @impl val prefName = "streamerCounts"
    @impl val spanPrefName = "%s.%s.span" format(prefGrp, prefName)

    @volatile private[this] var nids: Seq[UUID] = VisorGuiModel.cindy.nodeIds.toSeq

    @volatile private[this] var streamers: Seq[String] = Seq.empty[String]

    /**
     * Must stay declared after nids and streamers, since its initializer reads both, and declared
     * earlier they would still be null.
     */
    @volatile private[this] var seq: Seq[VisorTimeLineChartSeries] = makeSeries(nids, streamers)

    /**
     * Default Y axis, dependent on data kind.
     */
    @impl val yAxis = new VisorNumberChartAxis()

    @impl def series: Seq[VisorTimeLineChartSeries] = seq

    @impl def onRelatedChanged(related: Seq[UUID]) {
        nids = related

        seq = makeSeries(nids, streamers)

        fireModelChanged()
    }

    @impl def filterByStreamerNames(streamerNames: Seq[String]) {
        streamers = streamerNames

        seq = makeSeries(nids, streamers)

        fireModelChanged()
    }

    /**
     * Min is ignored. While max is at most 1, the top is fixed at 40, so max 0.5 gives 40. Above
     * that, the top is ceil(max * 1.05), so max 2 gives ceil(2.1) = 3.
     */
    override def filterYAxis(min: Double, max: Double): (Double, Double) =
        (0d, if (max <= 1d) DFLT_Y_AXIS_MAX else (max * 1.05d).ceil)

    /**
     * Construct new time line chart series.
     *
     * @param nids Node IDs to show.
     * @param streamers Streamer names to show.
     */
    private[this] def makeSeries(
        nids: Seq[UUID],
        streamers: Seq[String]
    ): Seq[VisorTimeLineChartSeries] = {
        val newSeq = IndexedSeq(
            new VisorStreamersActiveCurrentCountSeries(nids, streamers, prefGrp, prefName),
            new VisorStreamersActiveMaxCountSeries(nids, streamers, prefGrp, prefName),
            new VisorStreamersWaitingCurrentCountSeries(nids, streamers, prefGrp, prefName),
            new VisorStreamersWaitingMaxCountSeries(nids, streamers, prefGrp, prefName)
        )

        // Called before seq is reassigned, so the outgoing series are passed along with the new
        // ones.
        retainSeries(seq, newSeq)

        newSeq
    }
}

object VisorStreamerCountsChartModel {
    /** Y axis maximum used while counts stay small. */
    private final val DFLT_Y_AXIS_MAX = 40
}
