/*
 * Supplies a time-line chart with six job timing series in milliseconds: current, average and
 * maximum execution time, then current, average and maximum wait time. Each change of related
 * nodes rebuilds the whole series list, hands the outgoing list to retainSeries, swaps in the new
 * one and notifies listeners. The Y axis starts at zero and grows past a default ceiling with a
 * small margin.
 */
package org.renvano.visor.gui.charts.models

import java.util.UUID

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.charts.axis.VisorMsChartAxis
import org.renvano.visor.gui.charts.series._
import org.renvano.visor.gui.charts.timeline.{VisorTimeLineChartModel, VisorTimeLineChartSeries}
import org.renvano.visor.gui.common.VisorRelatedPanelListener
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.pref.VisorPreferences._

import VisorJobTimesChartModel._

/**
 * Job times chart model.
 *
 * @param prefGrp Preferences group.
 */
class VisorJobTimesChartModel(prefGrp: String) extends VisorTimeLineChartModel with VisorRelatedPanelListener[UUID] {
    @impl val prefName = "jobTimes"
    @impl val spanPrefName = "%s.%s.span" format(prefGrp, prefName)

    @volatile private[this] var curSeries: Seq[VisorTimeLineChartSeries] = makeSeries(Seq.empty)

    // Wait time series are shown only when selected in preferences.
    if (curSeries != null) {
        // Indices 3 to 5 rely on the order built in makeSeries, where the three wait series come
        // last, so reordering that list would toggle the wrong series.
        curSeries(3).selected = getBoolProperty(curSeries(3).selectedPrefName, dflt = false)
        curSeries(4).selected = getBoolProperty(curSeries(4).selectedPrefName, dflt = false)
        curSeries(5).selected = getBoolProperty(curSeries(5).selectedPrefName, dflt = false)
    }

    /**
     * Default Y axis, dependent on data kind.
     */
    @impl val yAxis = new VisorMsChartAxis()

    @impl def series: Seq[VisorTimeLineChartSeries] = curSeries

    @impl def onRelatedChanged(related: Seq[UUID]) {
        // With task monitoring off, the series are built for no nodes instead of the related ones.
        val nids = if (VisorGuiModel.cindy.taskMonitoringEnabled) related else Seq.empty[UUID]

        curSeries = makeSeries(nids)

        fireModelChanged()
    }

    /**
     * Min is ignored and the floor is always 0. For max 3.2 the top stays at 4.0, while for max 10
     * it becomes ceil(10.5) = 11.
     */
    override def filterYAxis(min: Double, max: Double): (Double, Double) =
        (0d, if (max <= DFLT_Y_AXIS_MAX) DFLT_Y_AXIS_MAX else (max * 1.05d).ceil)

    /**
     * Construct new time line chart series.
     *
     * @param nids Node IDs to show.
     */
    private[this] def makeSeries(nids: Seq[UUID]): Seq[VisorTimeLineChartSeries] = {
        val newSeq = IndexedSeq(
            new VisorJobCurrentExecutionTimeSeries(nids, prefGrp, prefName),
            new VisorJobAverageExecutionTimeSeries(nids, prefGrp, prefName),
            new VisorJobMaxExecutionTimeSeries(nids, prefGrp, prefName),
            new VisorJobCurrentWaitTimeSeries(nids, prefGrp, prefName),
            new VisorJobAverageWaitTimeSeries(nids, prefGrp, prefName),
            new VisorJobMaxWaitTimeSeries(nids, prefGrp, prefName)
        )

        // Runs while curSeries still holds the outgoing list, so the old series are passed next to
        // the new ones.
        retainSeries(curSeries, newSeq)

        newSeq
    }
}

object VisorJobTimesChartModel {
    /** Default Y axis maximum. */
    private final val DFLT_Y_AXIS_MAX = 4.0
}
