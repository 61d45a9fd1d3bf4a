package org.renvano.visor.gui.charts.models

import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.charts.axis._
import org.renvano.visor.gui.charts.series._
import org.renvano.visor.gui.charts.timeline.{VisorTimeLineChartSeries, VisorTimeLineChartModel}
import org.renvano.visor.gui.nodes.{VisorNodesSelectionEvent, VisorNodesSelectionListener}
import org.renvano.grid.util.scala.impl

import java.util.UUID

/**
 * Jobs times chart model.
 *
 * @param prefGroup Group of chart in preferences.
 */
class VisorJobTimesChartModel(prefGroup: String) extends VisorTimeLineChartModel with VisorNodesSelectionListener {
    import org.renvano.visor.gui.charts.models.VisorJobTimesChartModel._

    /** Preferences node for model. */
    @impl val prefName = "jobTimes"

    /**
     * @return Chart time span preferences name.
     */
    @impl val spanPrefName = "%s.%s.span".format(prefGroup, prefName)

    /** Data series. */
    @volatile private[this] var seq = makeSeries(VisorGuiModel.cindy.nodeIds())

    /** Milliseconds axis. */
    @impl val yAxis = new VisorMsChartAxis

    /**
     * @return Data series.
     */
    @impl def series: Seq[VisorTimeLineChartSeries] = seq

    /**
     * This models does not provide tips for points.
     *
     * @return `Null` meaning no format.
     */
    @impl def pointTipFormat: Null = null

    /**
     * @param e Event.
     */
    @impl def onNodesSelectionChange(e: VisorNodesSelectionEvent) {
        // Replacing the whole list in one write of the volatile field means readers of series see
        // either the old six series or the new six, never a mix.
        seq = makeSeries(e.nodeIds)

        // Fired only after seq is replaced, so listeners that read series get the new list.
        fireModelChanged()
    }

    /**
     * @param min Visible range minimum.
     * @param max Visible range maximum.
     * @return Filtered range minimum and maximum.
     */
    override def filterYAxis(min: Double, max: Double) =
        (0.0, if (max <= DEFAULT_Y_AXIS_MAX) DEFAULT_Y_AXIS_MAX else (max * 1.05).ceil)

    /**
     * Make data series.
     *
     * @param nids Node ids.
     * @return Data series for given node ids.
     */
    private[this] def makeSeries(nids: Seq[UUID]): Seq[VisorTimeLineChartSeries] = {
        // Builds a current, average and max series for both execution and wait time. All six share
        // this chart's preference keys.
        val newSeq = IndexedSeq(
            new VisorJobCurrentExecutionTimeSeries(nids,   prefGroup, prefName),
            new VisorJobAverageExecutionTimeSeries(nids,   prefGroup, prefName),
            new VisorJobMaxExecutionTimeSeries(nids,       prefGroup, prefName),
            new VisorJobCurrentWaitTimeSeries(nids,        prefGroup, prefName),
            new VisorJobAverageWaitTimeSeries(nids,        prefGroup, prefName),
            new VisorJobMaxWaitTimeSeries(nids,            prefGroup, prefName)
        )

        // Runs while seq still holds the old series. During construction it runs before seq is
        // assigned, so the old value passed here is null.
        retainSeries(seq, newSeq)

        newSeq
    }
}

/**
 * Companion object.
 */
object VisorJobTimesChartModel {
    /** Default Y axis maximum.*/
    private final val DEFAULT_Y_AXIS_MAX: Double = 4.0
}
