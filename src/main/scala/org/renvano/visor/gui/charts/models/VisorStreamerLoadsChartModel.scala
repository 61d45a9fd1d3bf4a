/*
 * Supplies a time-line chart of percentage loads: streamer load for the chosen nodes and
 * streamers, plus CPU and GC CPU usage per node. Node and streamer-name filters each replace their
 * field, rebuild all three series and notify listeners. All known nodes and no streamer names are
 * used until the first filter arrives. The Y axis range is fixed.
 */
package org.renvano.visor.gui.charts.models

import java.util.UUID

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.charts.axis.VisorPercentChartAxis
import org.renvano.visor.gui.charts.series._
import org.renvano.visor.gui.charts.timeline.{VisorTimeLineChartModel, VisorTimeLineChartSeries}
import org.renvano.visor.gui.common.VisorRelatedPanelListener
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.tabs.streamer.VisorStreamersUpdateListener

/**
 * Streamer loads chart model.
 *
 * @param prefGrp Preferences group.
 */
class VisorStreamerLoadsChartModel(prefGrp: String)
    extends VisorTimeLineChartModel with VisorRelatedPanelListener[UUID] with VisorStreamersUpdateListener {
    @impl val prefName = "streamerLoads"
    @impl val spanPrefName = "%s.%s.span" format(prefGrp, prefName)

    @volatile private[this] var nids: Seq[UUID] = VisorGuiModel.cindy.nodeIds.toSeq

    @volatile private[this] var streamers: Seq[String] = Seq.empty[String]

    /**
     * Declared after nids and streamers because its initializer passes both to makeSeries.
     */
    @volatile private[this] var seq: Seq[VisorTimeLineChartSeries] = makeSeries(nids, streamers)

    /**
     * Default Y axis, dependent on data kind.
     */
    @impl val yAxis = new VisorPercentChartAxis()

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
     * Returns the same shared percent range whatever min and max are.
     */
    override def filterYAxis(min: Double, max: Double) = Y_AXIS_0_TO_100_PERCENT_RANGE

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
            new VisorStreamersLoadSeries(nids, streamers, prefGrp, prefName),
            new VisorCpuUsageSeries(nids, prefGrp, prefName),
            new VisorGcCpuUsageSeries(nids, prefGrp, prefName)
        )

        retainSeries(seq, newSeq)

        newSeq
    }
}
