/*
 * Supplies a time-line chart of six job timing series: current, average and maximum, for both
 * execution and wait. All six are built over one list of node IDs. The list is first built from
 * the nodes known to VisorGuiModel.cindy at construction. It is rebuilt from scratch on every node
 * selection event, after which listeners are told the model changed. Each rebuild hands the
 * previous and new lists to retainSeries before the new list takes over. The Y axis always starts
 * at zero and grows above a fixed floor.
 */
package org.renvano.visor.gui.charts.models

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.charts.axis.VisorMsChartAxis
import org.renvano.visor.gui.charts.series._
import org.renvano.visor.gui.charts.timeline.{VisorTimeLineChartModel, VisorTimeLineChartSeries}
import org.renvano.visor.gui.model.VisorGuiModel
import java.util.UUID
import org.renvano.visor.gui.nodes.{VisorNodesSelectionEvent, VisorNodesSelectionListener}

/**
 * GUI model for job times.
 */
class VisorJobTimesChartModel(prefGroup: String) extends VisorTimeLineChartModel with VisorNodesSelectionListener {
    @impl val prefName = "jobTimes"
    @impl val spanPrefName = "%s.%s.span".format(prefGroup, prefName)

    /**
     * Volatile so that a list swapped in by a selection event is seen by any thread reading
     * series; the list is replaced as a whole on each rebuild.
     */
    @volatile private[this] var seq: Seq[VisorTimeLineChartSeries] = makeSeries(VisorGuiModel.cindy.nodeIds)

    @impl def series: Seq[VisorTimeLineChartSeries] = seq

    @impl val yAxis = new VisorMsChartAxis

    @impl def pointTipFormat = null

    @impl def onNodesSelectionChange(e: VisorNodesSelectionEvent) {
        // The list is rebuilt before firing so that listeners reading series see the new node set.
        seq = makeSeries(e.nodeIds)

        fireModelChanged()
    }

    /**
     * Filter Y axis.
     *
     * @param min Y axis minimum.
     * @param max Y axis maximum.
     * @return Filtered Y axis range.
     */
    override def filterYAxis(min: Double, max: Double) =
        // The min argument is ignored. For example, max 3 gives (0, 4.0), and max 10 gives 10.5,
        // rounded up to (0, 11).
        0d -> (if (max <= VisorJobTimesChartModel.DEFAULT_Y_AXIS_MAX)
            VisorJobTimesChartModel.DEFAULT_Y_AXIS_MAX
        else
            (max * 1.05).ceil)

    /**
     * Creates series for given nodes.
     *
     * @param nids Nodes IDs.
     * @return Series for metrics.
     */
    private[this] def makeSeries(nids: Seq[UUID]): Seq[VisorTimeLineChartSeries] = {
        val newSeq =
            IndexedSeq(
                new VisorJobCurrentExecutionTimeSeries(nids, prefGroup, prefName),
                new VisorJobAverageExecutionTimeSeries(nids, prefGroup, prefName),
                new VisorJobMaxExecutionTimeSeries(nids, prefGroup, prefName),
                new VisorJobCurrentWaitTimeSeries(nids, prefGroup, prefName),
                new VisorJobAverageWaitTimeSeries(nids, prefGroup, prefName),
                new VisorJobMaxWaitTimeSeries(nids, prefGroup, prefName)
            )

        // When this runs from seq's own initializer, seq has not been assigned yet, so the old
        // list passed here is null on that first call.
        retainSeries(seq, newSeq)

        newSeq
    }
}

/**
 * Job times chart model companion object.
 */
object VisorJobTimesChartModel {
    /** Default Y axis maximum value. */
    private final val DEFAULT_Y_AXIS_MAX = 4.0
}
