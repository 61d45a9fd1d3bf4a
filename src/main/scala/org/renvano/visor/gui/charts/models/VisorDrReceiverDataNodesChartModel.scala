/*
 * Charts what DR receiver data nodes take in: received entries plus new, old and merge conflict
 * series, for the chosen node IDs and cache names. Both lists start empty. onRelatedChanged stores
 * a new pair only when either list differs from the last one, then rebuilds the four series and
 * fires a model change. The Y axis runs from 0 to the maximum plus 5 percent, rounded up (20 gives
 * 21), or to 10 when the maximum is at most 1.
 */
package org.renvano.visor.gui.charts.models

import java.util.UUID

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorCollectionUtils
import org.renvano.visor.gui.charts.axis.VisorNumberChartAxis
import org.renvano.visor.gui.charts.series._
import org.renvano.visor.gui.charts.timeline.{VisorTimeLineChartModel, VisorTimeLineChartSeries}
import org.renvano.visor.gui.common.VisorRelatedPanelListener2

/**
 * ==Overview==
 * Model to show entries received on DR data node.
 */
class VisorDrReceiverDataNodesChartModel(prefGrp: String)
    extends VisorTimeLineChartModel with VisorRelatedPanelListener2[UUID, String] {
    /** Preferences pane ID. */
    @impl val prefName = "drReceiverDataNodes"

    /** Path to model's preference that hold timeline span time. */
    @impl val spanPrefName = "%s.%s.span".format(prefGrp, prefName)

    /** Y-axis descriptor. */
    @impl val yAxis = new VisorNumberChartAxis()

    /** Last selected node IDs. */
    private[this] var lastNids: Seq[UUID] = Seq.empty[UUID]

    /** Last cache names. */
    private[this] var lastCaches: Seq[String] = Seq.empty[String]

    /** Current chart series. */
    @volatile private[this] var curSeries: Seq[VisorTimeLineChartSeries] = makeSeries()

    /**
     * Returns series of this model.
     */
    @impl def series: Seq[VisorTimeLineChartSeries] = curSeries

    /**
     * Node panel listener.
     */
    @impl def onRelatedChanged(first: Seq[UUID], second: Seq[String]) {
        // Rebuild series only when selective parameters have changed.
        if (VisorCollectionUtils.different(lastNids, first) || VisorCollectionUtils.different(lastCaches, second)) {
            // Both fields are stored before makeSeries runs, because makeSeries takes no arguments
            // and reads them directly. If VisorCollectionUtils.different reports neither list as
            // changed, the call neither rebuilds nor fires.
            lastNids = first
            lastCaches = second

            curSeries = makeSeries()

            fireModelChanged()
        }
    }

    /** Upper bound of Y axis if maximum values is less than it. */
    private[this] val DFLT_Y_AXIS_MAX = 10

    /**
     * Filter Y axis maximum value.
     *
     * @param min Y axis minimum value.
     * @param max Y axis maximum value.
     * @return New bounds for Y axis.
     */
    override def filterYAxis(min: Double, max: Double): (Double, Double) =
        (0, if (max > 1) (max * 1.05).ceil else DFLT_Y_AXIS_MAX)

    /**
     * Create series.
     */
    private[this] def makeSeries(): Seq[VisorTimeLineChartSeries] = {
        // Every series gets the same lastNids and lastCaches, so the empty pair at construction
        // still yields four series over no nodes or caches.
        val newSeries = IndexedSeq(
            new VisorDrReceiverDataNodeEntriesSeries(lastNids, lastCaches, prefGrp, prefName),
            new VisorDrReceiverDataNodeConflictsNewSeries(lastNids, lastCaches, prefGrp, prefName),
            new VisorDrReceiverDataNodeConflictsOldSeries(lastNids, lastCaches, prefGrp, prefName),
            new VisorDrReceiverDataNodeConflictsMergeSeries(lastNids, lastCaches, prefGrp, prefName)
        )

        // retainSeries sees the outgoing curSeries and the new series together. The caller
        // reassigns curSeries only after this method returns.
        retainSeries(curSeries, newSeries)

        newSeries
    }
}
