package org.renvano.visor.gui.charts.models

import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.charts.axis._
import org.renvano.visor.gui.charts.series._
import org.renvano.visor.gui.charts.timeline.{VisorTimeLineChartSeries, VisorTimeLineChartModel}
import org.renvano.visor.gui.model.data.VisorNode
import org.renvano.visor.gui.nodes.{VisorNodesSelectionEvent, VisorNodesSelectionListener}
import org.renvano.grid.util.scala.impl

import java.util.UUID

/**
 * Node heap chart model.
 *
 * @param filter Node filter.
 * @param prefGroup Group of chart in preferences.
 */
class VisorHeapChartModel(
    filter: VisorNode => Boolean = (_: VisorNode) => true,
    prefGroup: String
)
    extends VisorTimeLineChartModel with VisorNodesSelectionListener {
    /** Preferences node for model. */
    @impl val prefName = "heap"

    /**
     * @return Chart time span preferences name.
     */
    @impl val spanPrefName = "%s.%s.span".format(prefGroup, prefName)

    /** Data series. */
    @volatile private[this] var seq = makeSeries(VisorGuiModel.cindy.nodes.filter(filter).map(_.id))

    /** Mb axis. */
    @impl val yAxis = new VisorMbChartAxis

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
        // The selected ids are used as given. The constructor's node filter is not applied to
        // them.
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
        (min, if (max <= 1) 0x6400000.toDouble else (max * 1.05).ceil)

    /**
     * Make data series.
     *
     * @param nids Node ids.
     */
    private[this] def makeSeries(nids: Seq[UUID]): Seq[VisorTimeLineChartSeries] = {
        // All three series get the same prefGroup and prefName, so they share this chart's
        // preference keys.
        val newSeq = IndexedSeq(
            new VisorMaxHeapTotalSeries(nids, prefGroup, prefName),
            new VisorCommittedHeapTotalSeries(nids, prefGroup, prefName),
            new VisorUsedHeapTotalSeries(nids, prefGroup, prefName)
        )

        // Runs while seq still holds the old series. During construction it runs before seq is
        // assigned, so the old value passed here is null.
        retainSeries(seq, newSeq)

        newSeq
    }
}
