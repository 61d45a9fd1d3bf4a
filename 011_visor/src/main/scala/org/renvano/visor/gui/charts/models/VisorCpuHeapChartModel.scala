package org.renvano.visor.gui.charts.models

import java.util.UUID

import org.renvano.visor.gui.charts.axis.VisorPercentChartAxis
import org.renvano.visor.gui.charts.series._
import org.renvano.visor.gui.charts.timeline.{VisorTimeLineChartModel, VisorTimeLineChartSeries}
import org.renvano.visor.gui.common.VisorRelatedPanelListener
import org.renvano.visor.gui.model.VisorGuiModel._
import org.renvano.visor.gui.model.data.VisorNode

import org.apache.ignite.internal.util.scala.impl

/**
 * Model for CPU and heap chart pane.
 *
 * Shows CPU usage, GC CPU usage, average taken heap and busy time plots.
 *
 * @param filter Filtering function.
 */
class VisorCpuHeapChartModel(
   filter: VisorNode => Boolean = _ => true,
   prefGrp: String
) extends VisorTimeLineChartModel with VisorRelatedPanelListener[UUID] {
    @impl val prefName: String = "cpuHeap"

    @impl val spanPrefName = "%s.%s.span".format(prefGrp, prefName)

    /**
     * While this initializer runs, seq is still null, so the first makeSeries call hands null to
     * retainSeries as the old series.
     */
    @volatile private[this] var seq: Seq[VisorTimeLineChartSeries] =
        makeSeries(cindy.nodes.filter(filter).map(_.id).toSet)

    /** Percents Y axis descriptor. */
    @impl val yAxis = new VisorPercentChartAxis

    /** Chart series. */
    @impl def series: Seq[VisorTimeLineChartSeries] = seq

    /**
     * @param related Related Panel node IDs to listen to.
     */
    @impl def onRelatedChanged(related: Seq[UUID]) {
        // Replaces the whole sequence; it is never edited in place.
        seq = makeSeries(related.toSet)

        // Runs after seq is reassigned so listeners already see the new series.
        fireModelChanged() // Notify on model changes.
    }

    override def filterYAxis(min: Double, max: Double) = Y_AXIS_0_TO_100_PERCENT_RANGE

    /**
     * Creates plot series for given set of node IDs.
     *
     * @param nids Node IDs to show charts for.
     */
    private[this] def makeSeries(nids: Set[UUID]): Seq[VisorTimeLineChartSeries] = {
        val newSeq = IndexedSeq(
            new VisorCpuUsageSeries(nids, prefGrp, prefName),
            new VisorGcCpuUsageSeries(nids, prefGrp, prefName),
            new VisorTakenHeapAvgSeries(nids, prefGrp, prefName),
            new VisorBusyTimeSeries(nids, prefGrp, prefName)
        )

        // Receives the series still in use, since the caller reassigns seq only after this
        // returns.
        retainSeries(seq, newSeq)

        newSeq
    }
}
