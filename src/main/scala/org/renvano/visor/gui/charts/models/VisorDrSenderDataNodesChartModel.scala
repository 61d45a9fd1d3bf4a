/*
 * Tracks DR sender data nodes as four time-line series: batches sent, batches acked, entries sent
 * and entries acked, each built from the selected node IDs and cache names. A change in either
 * selection rebuilds all four via makeSeries and fires a model change; an unchanged pair does
 * nothing.
 */
package org.renvano.visor.gui.charts.models

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.charts.axis.VisorNumberChartAxis
import org.renvano.visor.gui.charts.series.{VisorDrSenderDataNodeBatchesAckedSeries, VisorDrSenderDataNodeBatchesSentSeries, VisorDrSenderDataNodeEntriesAckedSeries, VisorDrSenderDataNodeEntriesSentSeries}
import org.renvano.visor.gui.charts.timeline.{VisorTimeLineChartModel, VisorTimeLineChartSeries}
import org.renvano.visor.gui.common.VisorRelatedPanelListener2
import org.renvano.visor.gui.VisorCollectionUtils.different

import java.util.UUID

/**
 * DR sender data nodes chart model.
 */
class VisorDrSenderDataNodesChartModel(prefGrp: String) extends VisorTimeLineChartModel with VisorRelatedPanelListener2[UUID, String] {
    @impl val prefName = "drSenderDataNodes"
    /**
     * For a prefGrp of "main" this becomes "main.drSenderDataNodes.span".
     */
    @impl val spanPrefName = "%s.%s.span".format(prefGrp, prefName)
    @impl val yAxis = new VisorNumberChartAxis()

    private[this] var lastNids = Seq.empty[UUID]
    private[this] var lastCaches = Seq.empty[String]
    /**
     * Built from the empty selections above, so the chart has four series before any related
     * change arrives.
     */
    private[this] var curSeries = makeSeries()

    @impl def series: Seq[VisorTimeLineChartSeries] = curSeries

    @impl def onRelatedChanged(first: Seq[UUID], second: Seq[String]) {
        // A change in either list is enough, and both are then stored so the rebuilt series use
        // the current pair.
        if (different(lastNids, first) || different(lastCaches, second)) {
            lastNids = first
            lastCaches = second

            curSeries = makeSeries()

            fireModelChanged()
        }
    }

    /**
     * Fallback top for filterYAxis when max is 1 or less; larger maxima get 5% headroom, so 40
     * becomes 42.
     */
    private[this] val DFLT_Y_AXIS_MAX = 10

    /**
     * Filter Y axis values.
     *
     * @param min Y axis min value.
     * @param max Y axis max value.
     * @return Fixed Y axis min and max values.
     */
    override def filterYAxis(min: Double, max: Double): (Double, Double) = {
        (0d, if (max <= 1d) DFLT_Y_AXIS_MAX.toDouble else (max * 1.05).ceil)
    }

    /**
     * Create new series and pass the previous ones to `retainSeries`.
     *
     * @return Newly created series.
     */
    private[this] def makeSeries(): Seq[VisorTimeLineChartSeries] = {
        val newSeries = IndexedSeq(
            new VisorDrSenderDataNodeBatchesSentSeries(lastNids, lastCaches, prefGrp, prefName),
            new VisorDrSenderDataNodeBatchesAckedSeries(lastNids, lastCaches, prefGrp, prefName),
            new VisorDrSenderDataNodeEntriesSentSeries(lastNids, lastCaches, prefGrp, prefName),
            new VisorDrSenderDataNodeEntriesAckedSeries(lastNids, lastCaches, prefGrp, prefName)
        )

        // The previous set goes to retainSeries before the new one replaces it. On the first call,
        // made during construction, curSeries has not been assigned yet.
        retainSeries(curSeries, newSeries)

        newSeries
    }
}
