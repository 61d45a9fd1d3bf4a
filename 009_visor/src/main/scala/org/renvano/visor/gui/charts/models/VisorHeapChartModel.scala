/*
 * Charts heap memory for a set of node IDs as max, committed and used series. At first the series
 * cover the IDs of the VisorGuiModel.cindy nodes accepted by filter, which by default accepts
 * every node. Each node selection event rebuilds the series for the event's IDs and then fires a
 * model change.
 */
package org.renvano.visor.gui.charts.models

import java.util.UUID
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.charts.axis.VisorMbChartAxis
import org.renvano.visor.gui.charts.series.{VisorUsedHeapChartSeries, VisorCommittedHeapChartSeries, VisorMaxHeapChartSeries}
import org.renvano.visor.gui.common.charts.timeline.{VisorTimeLineChartSeries, VisorTimeLineChartModel}
import org.renvano.visor.gui.model.{VisorNode, VisorGuiModel}
import org.renvano.visor.gui.nodes.{VisorNodesSelectionEvent, VisorNodesSelectionListener}

/**
 * Heap chart model.
 *
 */
class VisorHeapChartModel(filter: VisorNode => Boolean = (vn) => true)
    extends VisorTimeLineChartModel with VisorNodesSelectionListener {
    /**
     * As with the GGFS chart, seq is still null while makeSeries runs in this initializer.
     */
    @volatile private[this] var seq = makeSeries(VisorGuiModel.cindy.nodes.filter(filter).map(_.id))

    @impl val yAxis = new VisorMbChartAxis()

    @impl def series = seq

    @impl def pointTipFormat = null

    @impl def onChange(e: VisorNodesSelectionEvent) {
        seq = makeSeries(e.nodeIds)

        fireModelChanged()
    }

    /**
     * Same rule as the GGFS chart: a max of 1000 gives ceil(1050.0) = 1050, and a max at or below
     * 1.0 gets 100 MB as the top.
     */
    override def filterYAxis(min: Double, max: Double): (Double, Double) = (min,
        if (max <= 1.0) 100 * 1024.0 * 1024.0
        else Math.ceil(max * 1.05))

    private def makeSeries(nids: Seq[UUID]): Seq[VisorTimeLineChartSeries] = {
        val newSeq = IndexedSeq(
            new VisorMaxHeapChartSeries(nids),
            new VisorCommittedHeapChartSeries(nids),
            new VisorUsedHeapChartSeries(nids)
        )

        retainSeries(seq, newSeq)

        newSeq
    }
}
