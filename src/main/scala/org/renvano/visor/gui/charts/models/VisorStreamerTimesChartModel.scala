/*
 * Drives a time-line chart of streamer minimum, average and maximum execution times in
 * milliseconds for the selected nodes and streamer names. Changing the node selection or the
 * streamer filter stores the new value, rebuilds all three series from both current selections,
 * and fires a model change so the chart reads the new list. The Y axis always starts at zero; its
 * top is 4.0 when the largest value is at most 4, otherwise 5% above the maximum rounded up, so a
 * maximum of 10 gives 10.5, which rounds up to 11.
 */
package org.renvano.visor.gui.charts.models

import java.util.UUID

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.charts.axis.VisorMsChartAxis
import org.renvano.visor.gui.charts.series.{VisorStreamersAverageExecutionTimeSeries, VisorStreamersMaxExecutionTimeSeries, VisorStreamersMinExecutionTimeSeries, VisorStreamersSeries}
import org.renvano.visor.gui.charts.timeline.{VisorTimeLineChartModel, VisorTimeLineChartSeries}
import org.renvano.visor.gui.common.VisorRelatedPanelListener
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.tabs.streamer.VisorStreamersUpdateListener

import VisorStreamerTimesChartModel._

/**
 * Streamer times chart model.
 *
 * @param prefGrp Logical group name for UI management.
 */
class VisorStreamerTimesChartModel(prefGrp: String)
    extends VisorTimeLineChartModel
    with VisorRelatedPanelListener[UUID]
    with VisorStreamersUpdateListener {
    /** Logical preference name for UI management. */
    @impl val prefName = "streamerTimes"

    /** Preferences property name used by span component. */
    @impl val spanPrefName = "%s.%s.span".format(prefGrp, prefName)

    /** Selected node ids. */
    @volatile private[this] var nids: Seq[UUID] = VisorGuiModel.cindy.nodeIds.toSeq

    /** Selected streamers names. */
    @volatile private[this] var streamers: Seq[String] = Seq.empty

    /** Current data series. */
    @volatile private[this] var seq = makeSeries(nids, streamers)

    /** Y axis. */
    @impl val yAxis = new VisorMsChartAxis()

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
        nids = related

        seq = makeSeries(nids, streamers)

        fireModelChanged()
    }

    /**
     * Streamers filter listener callback.
     *
     * @param streamerNames Selected streamers.
     */
    @impl def filterByStreamerNames(streamerNames: Seq[String]) {
        // The new names replace the previous filter entirely, while the node selection stays as it
        // was.
        streamers = streamerNames

        seq = makeSeries(nids, streamers)

        fireModelChanged()
    }

    /**
     * @param min Minimal value on Y axis.
     * @param max Maximum value on Y axis.
     */
    override def filterYAxis(min: Double, max: Double): (Double, Double) = {
        (0, if (max <= DFLT_Y_AXIS_MAX) DFLT_Y_AXIS_MAX else (max * 1.05).ceil)
    }

    /**
     * Make data series.
     *
     * @param nids Selected node ids.
     * @param streamers Selected streamers names.
     * @return Data series.
     */
    private[this] def makeSeries(nids: Seq[UUID], streamers: Seq[String]): Seq[VisorTimeLineChartSeries] = {
        // The series are ordered minimum, average, maximum, and each is built from the same node
        // ids, streamer names and preference names.
        val newSeq = IndexedSeq[VisorStreamersSeries](
            new VisorStreamersMinExecutionTimeSeries(nids, streamers, prefGrp, prefName),
            new VisorStreamersAverageExecutionTimeSeries(nids, streamers, prefGrp, prefName),
            new VisorStreamersMaxExecutionTimeSeries(nids, streamers, prefGrp, prefName)
        )

        // The list still held in seq is passed as the old series; on the first call, made while
        // seq itself is being initialized, seq has not been assigned yet.
        retainSeries(seq, newSeq)

        newSeq
    }
}

/**
 * Streamer times chart model companion.
 */
object VisorStreamerTimesChartModel {
    /** Default maximum value for Y axis. */
    private final val DFLT_Y_AXIS_MAX = 4.0
}
