/*
 * Charts CPU, GC CPU and heap usage as percentages for a set of nodes. The initial nodes are those
 * in cindy that pass filter, which is every node by default. Later node-selection events replace
 * the series with ones for the selected IDs without applying the filter again, then notify
 * listeners.
 */
package org.renvano.visor.gui.charts.models

import java.util.UUID
import org.renvano.visor.gui.charts.axis._
import org.renvano.visor.gui.charts.series._
import org.renvano.visor.gui.common.charts.timeline._
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.model.{VisorNode, VisorGuiModel}
import org.renvano.visor.gui.nodes.{VisorNodesSelectionEvent, VisorNodesSelectionListener}

/**
  * CPU and heap charts model.
  *
  * @param filter Node filter for this model.
  */
class VisorCpuHeapChartModel(filter: (VisorNode) => Boolean = (_: VisorNode) => true) extends VisorTimeLineChartModel with VisorNodesSelectionListener {
    /**
     * seq is still null during this first call, so retainSeries receives null as the previous
     * series.
     */
    @volatile private[this] var seq = makeSeries(VisorGuiModel.cindy.nodes.filter(filter).map(_.id))

    @impl val yAxis = new VisorPercentChartAxis()

    @impl def series: Seq[VisorTimeLineChartSeries] = seq

    @impl def pointTipFormat = null

    @impl def onChange(e: VisorNodesSelectionEvent) {
        seq = makeSeries(e.nodeIds)

        fireModelChanged()
    }

    override def filterYAxis(min: Double, max: Double) = Y_AXIS_PERCENT_PAIR

    /**
      * Construct new CPU and heap chart series.
      *
      * @param nids Node IDs.
      * @return New chart series.
      */
    private[this] def makeSeries(nids: Seq[UUID]): Seq[VisorTimeLineChartSeries] = {
        val newSeq = IndexedSeq(
            new VisorCpuUsageChartSeries(nids),
            new VisorGcCpuUsageChartSeries(nids),
            new VisorTakenHeapChartSeries(nids)
        )

        retainSeries(seq, newSeq)

        newSeq
    }
}
