/*
 * Feeds a time-line chart with six job-count series (active and waiting jobs, each as current,
 * average and maximum) for the selected nodes. The series start from the node IDs of
 * VisorGuiModel.cindy and are rebuilt on each node-selection event. Listeners are then told the
 * model changed.
 */
package org.renvano.visor.gui.charts.models

import org.renvano.visor.gui.charts.axis.VisorNumberChartAxis
import org.renvano.visor.gui.charts.series._
import org.renvano.visor.gui.common.charts.timeline.{VisorTimeLineChartModel, VisorTimeLineChartSeries}
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.nodes.{VisorNodesSelectionEvent, VisorNodesSelectionListener}

import java.util.UUID
import org.renvano.grid.util.scala.impl

import VisorJobCountsChartModel._

/**
 * Job counts chart model implementation.
 */
class VisorJobCountsChartModel extends VisorTimeLineChartModel with VisorNodesSelectionListener {
    /**
     * Volatile because onChange replaces the whole sequence while series reads it; while this
     * initializer runs, makeSeries still sees this field as null.
     */
    @volatile private[this] var seq = makeSeries(VisorGuiModel.cindy.nodeIds())

    /**
     * Creates chart series for given node IDs.
     *
     * @param nids Node IDs to create series for.
     */
    private[this] def makeSeries(nids: Seq[UUID]): Seq[VisorTimeLineChartSeries] = {
        val newSeq = IndexedSeq(
            new VisorJobActiveCurrentCount(nids),
            new VisorJobActiveAverageCount(nids),
            new VisorJobActiveMaxCount(nids),
            new VisorJobWaitingCurrentCount(nids),
            new VisorJobWaitingAverageCount(nids),
            new VisorJobWaitingMaxCount(nids)
        )

        retainSeries(seq, newSeq)

        newSeq
    }

    /** Nodes selection change listener. */
    @impl def onChange(e: VisorNodesSelectionEvent) {
        seq = makeSeries(e.nodeIds)
        
        fireModelChanged()
    }

    @impl def series: Seq[VisorTimeLineChartSeries] = seq

    @impl val yAxis: VisorNumberChartAxis = new VisorNumberChartAxis

    /**
     * The min is ignored and the lower bound is always zero. A max of 8 yields (0, 10); a max of
     * 20 becomes 21.0 and yields (0, 21).
     */
    override def filterYAxis(min: Double, max: Double): (Double, Double) = {
        (0d, if (max <= DEFAULT_Y_AXIS_MAX) DEFAULT_Y_AXIS_MAX else (max * 1.05) ceil)
    }

    @impl def pointTipFormat = null
}

object VisorJobCountsChartModel {
    /** Default maximum for Y axis. */
    private final val DEFAULT_Y_AXIS_MAX = 10
}
