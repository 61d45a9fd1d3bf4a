package org.renvano.visor.gui.charts.models

import java.util.UUID

import org.apache.ignite.internal.util.scala.impl
import org.renvano.visor.gui.charts.axis.VisorNumberChartAxis
import org.renvano.visor.gui.charts.series._
import org.renvano.visor.gui.charts.timeline.{VisorTimeLineChartModel, VisorTimeLineChartSeries}
import org.renvano.visor.gui.common.VisorRelatedPanelListener
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.pref.VisorPreferences

/**
 * Chart model for memory metrics pages series.
 */
class VisorMemoryMetricsPagesChartModel(prefGrp: String) extends VisorTimeLineChartModel {
    /** Preferences prefix. */
    @impl val prefName: String = "memoryMetricsPages"

    /** Preferences span. */
    @impl val spanPrefName: String = "%s.%s.span".format(prefGrp, prefName)

    /** Current series of this model. */
    @volatile private[this] var curSeries: Seq[VisorTimeLineChartSeries] =
        // This runs while curSeries is still null, so the nested makeSeries call passes null to
        // retainSeries. The initial sets come from cindy, not from the fields below, which start
        // empty.
        makeSeries(VisorGuiModel.cindy.nodeIds.toSet, VisorGuiModel.cindy.dataRegionMetricsNames.toSet)

    // Set previous selected series.
    if (curSeries != null) {
        // Relies on makeSeries always building exactly three series; adding or removing one means
        // changing this bound.
        for (idx <- 0 until 3)
            curSeries(idx).selected = VisorPreferences.enabledSeries(curSeries(idx).selectedPrefName)
    }

    /** Current Y axis. */
    @impl val yAxis = new VisorNumberChartAxis

    /**
     * @return Series of this chart model.
     */
    @impl def series = curSeries

    /** Current node IDs. */
    @volatile private[this] var nodeIds = Set.empty[UUID]

     /** Current memory metrics names. */
    @volatile private[this] var memoryMetricsNames = Set.empty[String]

    val cacheLsnr = new VisorRelatedPanelListener[String] {
        override def onRelatedChanged(related: Seq[String]) = {
            // Only the names change. The node set keeps its last value, which stays empty until
            // nodeLsnr first fires.
            memoryMetricsNames = related.toSet

            curSeries = makeSeries(nodeIds, memoryMetricsNames)

            // Fired after curSeries is replaced, so listeners read the rebuilt series.
            fireModelChanged()
        }
    }

    val nodeLsnr = new VisorRelatedPanelListener[UUID] {
        override def onRelatedChanged(related: Seq[UUID]) = {
            // Only the nodes change. The names keep their last value, which stays empty until
            // cacheLsnr first fires.
            nodeIds = related.toSet

            curSeries = makeSeries(nodeIds, memoryMetricsNames)

            fireModelChanged()
        }
    }

    /**
     * @param min Minimum value on Y axes.
     * @param max Maximum value on Y axes.
     * @return Fixed range for Y axis.
     */
    override def filterYAxis(min: Double, max: Double): (Double, Double) = (0d, if (max <= 1) 100d else math.ceil(max * 1.05))

    /**
     * @param nids Selected node IDs.
     * @param policies Selected memory metrics names.
     * @return Newly created series.
     */
    private[this] def makeSeries(nids: Set[UUID], policies: Set[String]): Seq[VisorTimeLineChartSeries] = {
        val newSeq = IndexedSeq(
            new VisorAllocatedPagesSeries(nids, policies, prefGrp, prefName),
            new VisorDirtyPagesSeries(nids, policies, prefGrp, prefName),
            new VisorPhysicalMemoryPagesSeries(nids, policies, prefGrp, prefName)
        )

        // Receives the series being replaced. The caller assigns the returned sequence to
        // curSeries only after this call.
        retainSeries(curSeries, newSeq)

        newSeq
    }
}
