package org.renvano.visor.gui.charts.models

import java.util.UUID

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.charts.axis.VisorPercentChartAxis
import org.renvano.visor.gui.charts.series.{VisorTakenHeapSeries, VisorGcCpuUsageSeries, VisorCpuUsageSeries}
import org.renvano.visor.gui.charts.timeline.{VisorTimeLineChartSeries, VisorTimeLineChartModel}
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.model.data.VisorNode
import org.renvano.visor.gui.nodes.{VisorNodesSelectionEvent, VisorNodesSelectionListener}

/**
 * Creates new CPU, GC and heap chart for nodes produces by provided filter.
 *
 * @param filter Visor nodes filter.
 * @param prefGroup Preferences group.
 */
class VisorCpuHeapChartModel(filter: (VisorNode) => Boolean = (node) => true, prefGroup: String)
    extends VisorTimeLineChartModel with VisorNodesSelectionListener {
    /** Preferences control name. */
    @impl val prefName = "cpuHeap"

    /** Name of the span in preferences. */
    @impl val spanPrefName = "%s.%s.span".format(prefGroup, prefName)

    /** Series for this model. */
    @volatile private[this] var seq: Seq[VisorTimeLineChartSeries] =
        // Only nodes passing the filter seed the chart. Later selection events use their node IDs
        // as given, without the filter. As in the field's own initializer, seq is still null here.
        makeSeries(VisorGuiModel.cindy.nodes.filter(filter).map(_.id))

    /** Y axis for this model. */
    @impl val yAxis = new VisorPercentChartAxis()

    /** Chart series. */
    @impl def series = seq

    /** Gets point tip format in dates. */
    @impl def pointTipFormat = null

    /**
     * @param e Nodes selection change event.
     */
    @impl def onNodesSelectionChange(e: VisorNodesSelectionEvent) {
        // Update series.
        seq = makeSeries(e.nodeIds)

        // And notify listeners.
        fireModelChanged()
    }

    /**
     * Filter for Y axis of this chart.
     *
     * @param min Minimal value of data range.
     * @param max Maximum value of data range.
     */
    override def filterYAxis(min: Double, max: Double) = Y_AXIS_PERCENT_PAIR

    /**
     * @param nids Node ids.
     * @return List of series for CPU and heap.
     */
    private[this] def makeSeries(nids: Seq[UUID]): Seq[VisorTimeLineChartSeries] = {
        val newSeq = IndexedSeq(
            new VisorCpuUsageSeries(nids, prefGroup, prefName),
            new VisorGcCpuUsageSeries(nids, prefGroup, prefName),
            new VisorTakenHeapSeries(nids, prefGroup, prefName)
        )

        // seq still holds the outgoing series here because the caller reassigns it only after this
        // returns.
        retainSeries(seq, newSeq)

        // The caller stores this in seq before notifying listeners.
        newSeq
    }
}
