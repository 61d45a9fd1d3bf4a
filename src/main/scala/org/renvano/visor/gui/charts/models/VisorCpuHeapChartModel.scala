/*
 * Charts CPU usage, GC CPU usage and average taken heap over time for a set of nodes, on a percent
 * axis that filterYAxis always fixes to the 0–100 range. The first node set is every node in cindy
 * that passes filter, which by default accepts all nodes. After that, onRelatedChanged replaces
 * the set with the panel's selection without applying filter, rebuilds the three series and fires
 * a model change.
 */
package org.renvano.visor.gui.charts.models

import org.renvano.grid.util.scala.impl
import java.util.UUID
import org.renvano.visor.gui.charts.axis.VisorPercentChartAxis
import org.renvano.visor.gui.charts.series.{VisorTakenHeapAvgSeries, VisorGcCpuUsageSeries, VisorCpuUsageSeries}
import org.renvano.visor.gui.common.VisorRelatedPanelListener
import org.renvano.visor.gui.model.data.VisorNode
import org.renvano.visor.gui.charts.timeline.{VisorTimeLineChartSeries, VisorTimeLineChartModel}
import org.renvano.visor.gui.model.VisorGuiModel

/**
 * Holds data for CPU & Heap chart.
 */
class VisorCpuHeapChartModel(
    filter: (VisorNode) => Boolean = _ => true,
    prefGrp: String
) extends VisorTimeLineChartModel with VisorRelatedPanelListener[UUID] {
    /** Preferences pane ID. */
    @impl val prefName = "cpuHeap"

    /** Path to model's preference that hold timeline span time. */
    @impl val spanPrefName = "%s.%s.span".format(prefGrp, prefName)

    /**
     * It is volatile because onRelatedChanged replaces it as a whole; series returns whichever
     * sequence was assigned last.
     */
    @volatile private[this] var seq: Seq[VisorTimeLineChartSeries] =
        makeSeries(VisorGuiModel.cindy.nodes.filter(filter).map(_.id))

    /**
     * Returns series of this model.
     */
    @impl def series: Seq[VisorTimeLineChartSeries] = seq

    /** Y-axis descriptor. */
    @impl val yAxis = new VisorPercentChartAxis()

    /**
     * Node panel listener.
     */
    @impl def onRelatedChanged(related: Seq[UUID]) {
        // An empty selection still produces three series, built over no node IDs.
        seq = makeSeries(related)

        fireModelChanged()
    }

    /**
     * Filter Y axis maximum value.
     *
     * @param min Y axis minimum value.
     * @param max Y axis maximum value.
     * @return New bounds for Y axis.
     */
    override def filterYAxis(min: Double, max: Double): (Double, Double) = Y_AXIS_0_TO_100_PERCENT_RANGE

    /**
     * Builds a new set of three series for nids and passes the previous seq and the new sequence
     * to retainSeries. The caller reassigns seq only after this method returns.
     */
    private[this] def makeSeries(nids: Seq[UUID]): Seq[VisorTimeLineChartSeries] = {
        val newSeq = IndexedSeq(
            new VisorCpuUsageSeries(nids, prefGrp, prefName),
            new VisorGcCpuUsageSeries(nids, prefGrp, prefName),
            new VisorTakenHeapAvgSeries(nids, prefGrp, prefName)
        )

        retainSeries(seq, newSeq)

        newSeq
    }
}
