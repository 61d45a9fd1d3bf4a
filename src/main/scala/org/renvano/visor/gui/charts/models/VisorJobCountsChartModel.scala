package org.renvano.visor.gui.charts.models

import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.charts.axis._
import org.renvano.visor.gui.charts.series._
import org.renvano.visor.gui.charts.timeline.{VisorTimeLineChartSeries, VisorTimeLineChartModel}
import org.renvano.visor.gui.common.VisorRelatedPanelListener
import org.renvano.grid.util.scala.impl

import java.util.UUID

/**
 * Jobs counts chart model.
 *
 * @param prefGroup Group of chart in preferences.
 */
class VisorJobCountsChartModel(prefGroup: String) extends VisorTimeLineChartModel with VisorRelatedPanelListener[UUID] {
    import org.renvano.visor.gui.charts.models.VisorJobCountsChartModel._

    /** Preferences node for model. */
    @impl val prefName = "jobCounts"

    /**
     * @return Chart time span preferences name.
     */
    @impl val spanPrefName = "%s.%s.span".format(prefGroup, prefName)

    /** Data series. */
    @volatile private[this] var seq = makeSeries(VisorGuiModel.cindy.nodeIds)

    /** Number axis. */
    @impl val yAxis = new VisorNumberChartAxis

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
     * @param related Selected nodes.
     */
    @impl def onRelatedChanged(related: Seq[UUID]) {
        // Replacing the whole list in one write of the volatile field means readers of series see
        // either the old six series or the new six, never a mix.
        seq = makeSeries(related)

        // Fired only after seq is replaced, so listeners that read series get the new list.
        fireModelChanged()
    }

    /**
     * @param min Visible range minimum.
     * @param max Visible range maximum.
     * @return Filtered range minimum and maximum.
     */
    override def filterYAxis(min: Double, max: Double) =
        (0.0, if (max <= DEFAULT_Y_AXIS_MAX) DEFAULT_Y_AXIS_MAX.toDouble else (max * 1.05).ceil)

    /**
     * Make data series.
     *
     * @param nids Node ids.
     * @return Data series for given node ids.
     */
    private[this] def makeSeries(nids: Seq[UUID]): Seq[VisorTimeLineChartSeries] = {
        // Builds a current, average and max series for both active and waiting jobs. All six share
        // this chart's preference keys.
        val newSeq = IndexedSeq(
            new VisorJobActiveCurrentCountSeries(nids,     prefGroup, prefName),
            new VisorJobActiveAverageCountSeries(nids,     prefGroup, prefName),
            new VisorJobActiveMaxCountSeries(nids,         prefGroup, prefName),
            new VisorJobWaitingCurrentCountSeries(nids,    prefGroup, prefName),
            new VisorJobWaitingAverageCountSeries(nids,    prefGroup, prefName),
            new VisorJobWaitingMaxCountSeries(nids,        prefGroup, prefName)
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
object VisorJobCountsChartModel {
    /** Default Y axis maximum.*/
    private final val DEFAULT_Y_AXIS_MAX: Int = 10
}
