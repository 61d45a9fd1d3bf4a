/*
 * Drives a time-line chart of streamer throughput and failures for the selected nodes and streamer
 * names. Each of the two callbacks stores its new selection, rebuilds both series from the current
 * node ids and names, and then fires a model change so the chart reads the new list through
 * series. The node ids start as every node known to the GUI model, and the streamer names start
 * empty. The Y axis always starts at zero; its top is 40 when the largest value is at most 1,
 * otherwise 5% above the maximum rounded up, so a maximum of 100 gives a top of 105.
 */
package org.renvano.visor.gui.charts.models

import java.util.UUID

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.charts.axis.VisorNumberChartAxis
import org.renvano.visor.gui.charts.series.{VisorStreamersFailuresSeries, VisorStreamersSeries, VisorStreamersThroughputSeries}
import org.renvano.visor.gui.charts.timeline.{VisorTimeLineChartModel, VisorTimeLineChartSeries}
import org.renvano.visor.gui.common.VisorRelatedPanelListener
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.tabs.streamer.VisorStreamersUpdateListener

import VisorStreamerSpeedsChartModel._

/**
 * Streamer speeds chart model.
 *
 * @param prefGrp Logical group name for UI management.
 */
class VisorStreamerSpeedsChartModel(prefGrp: String)
    extends VisorTimeLineChartModel
    with VisorRelatedPanelListener[UUID]
    with VisorStreamersUpdateListener {
    /** Logical preference name for UI management. */
    @impl val prefName = "streamerSpeeds"

    /** Preferences property name used by span component. */
    @impl val spanPrefName = "%s.%s.span".format(prefGrp, prefName)

    /** Selected node ids. */
    @volatile private[this] var nids: Seq[UUID] = VisorGuiModel.cindy.nodeIds.toSeq

    /** Selected streamers names. */
    @volatile private[this] var streamers: Seq[String] = Seq.empty

    /** Current data series. */
    @volatile private[this] var seq = makeSeries(nids, streamers)

    /** Y axis. */
    @impl val yAxis = new VisorNumberChartAxis()

    /**
     * Returns series.
     */
    @impl def series: Seq[VisorTimeLineChartSeries] = seq

    /**
     * Panel `onRelatedChanged` listener callback.
     *
     * @param related Panel related data.
     */
    @impl def onRelatedChanged(related: Seq[UUID]) {
        // The new node selection is stored first so the rebuild below uses it, while the current
        // streamer filter is kept.
        nids = related

        seq = makeSeries(nids, streamers)

        // Fired only after seq has been replaced, so listeners that read series get the rebuilt
        // list.
        fireModelChanged()
    }

    /**
     * Streamers filter listener callback.
     *
     * @param streamerNames Selected streamers.
     */
    @impl def filterByStreamerNames(streamerNames: Seq[String]) {
        streamers = streamerNames

        seq = makeSeries(nids, streamers)

        fireModelChanged()
    }

    /**
     * @param min Minimal value on Y axis.
     * @param max Maximum value on Y axis.
     */
    override def filterYAxis(min: Double, max: Double): (Double, Double) = {
        (0, if (max <= 1) DFLT_Y_AXIS_MAX else (max * 1.05).ceil)
    }

    /**
     * Make data series.
     *
     * @param nids Selected node ids.
     * @param streamers Selected streamers names.
     * @return Data series.
     */
    private[this] def makeSeries(nids: Seq[UUID], streamers: Seq[String]): Seq[VisorTimeLineChartSeries] = {
        // Throughput comes first and failures second, and both are built from the same node ids,
        // streamer names and preference names.
        val newSeq = IndexedSeq[VisorStreamersSeries](
            new VisorStreamersThroughputSeries(nids, streamers, prefGrp, prefName),
            new VisorStreamersFailuresSeries(nids, streamers, prefGrp, prefName)
        )

        retainSeries(seq, newSeq)

        newSeq
    }
}

/**
 * Streamer speeds chart model companion.
 */
object VisorStreamerSpeedsChartModel {
    /** Default maximum value for Y axis. */
    private final val DFLT_Y_AXIS_MAX = 40
}
