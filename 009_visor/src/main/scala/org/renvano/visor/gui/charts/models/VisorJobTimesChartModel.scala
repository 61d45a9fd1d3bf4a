/*
 * Feeds a time-line chart with six job-timing series (execution and wait time, each as current,
 * average and maximum) for the selected nodes, on a millisecond axis. It starts from the node IDs
 * of VisorGuiModel.cindy, rebuilds the series on each node-selection event and then fires a model
 * change.
 */
package org.renvano.visor.gui.charts.models

import org.renvano.visor.gui.charts.axis.VisorMsChartAxis
import org.renvano.visor.gui.charts.series._
import org.renvano.visor.gui.common.charts.timeline.{VisorTimeLineChartModel, VisorTimeLineChartSeries}
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.nodes.{VisorNodesSelectionEvent, VisorNodesSelectionListener}

import java.util.UUID
import org.renvano.grid.util.scala.impl

import VisorJobTimesChartModel._

/**
 * Job times chart model implementation.
 */
class VisorJobTimesChartModel extends VisorTimeLineChartModel with VisorNodesSelectionListener {
    @volatile private[this] var seq = makeSeries(VisorGuiModel.cindy.nodeIds())

    /**
     * Creates chart series for given node IDs.
     *
     * @param nids Node IDs to create series for.
     */
    private[this] def makeSeries(nids: Seq[UUID]): Seq[VisorTimeLineChartSeries] = {
        val newSeq = IndexedSeq(
            new VisorJobCurrentExecutionTime(nids),
            new VisorJobAverageExecutionTime(nids),
            new VisorJobMaxExecutionTime(nids),
            new VisorJobCurrentWaitTime(nids),
            new VisorJobAverageWaitTime(nids),
            new VisorJobMaxWaitTime(nids)
        )

        // The old and new series go to retainSeries before the new sequence is returned and stored
        // in seq by onChange.
        retainSeries(seq, newSeq)

        newSeq
    }

    /** Nodes selection change listener. */
    @impl def onChange(e: VisorNodesSelectionEvent) {
        seq = makeSeries(e.nodeIds)

        fireModelChanged()
    }

    @impl def series: Seq[VisorTimeLineChartSeries] = seq

    @impl val yAxis: VisorMsChartAxis = new VisorMsChartAxis

    /**
     * The lower bound is fixed at zero. A max of 3.5 yields (0, 4.0); a max of 10 becomes 10.5 and
     * rounds up to (0, 11).
     */
    override def filterYAxis(min: Double, max: Double): (Double, Double) = {
        (0d, if (max <= DEFAULT_Y_AXIS_MAX) DEFAULT_Y_AXIS_MAX else (max * 1.05) ceil)
    }

    @impl def pointTipFormat = null
}

object VisorJobTimesChartModel {
    /** Default maximum for Y axis. */
    private final val DEFAULT_Y_AXIS_MAX = 4.0
}
