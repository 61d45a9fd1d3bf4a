package org.renvano.visor.gui.charts.models

import java.util.UUID

import org.apache.ignite.internal.util.scala.impl
import org.renvano.visor.gui.charts.axis.VisorFloatNumberChartAxis
import org.renvano.visor.gui.charts.series._
import org.renvano.visor.gui.charts.timeline.{VisorTimeLineChartModel, VisorTimeLineChartSeries}
import org.renvano.visor.gui.common.VisorRelatedPanelListener
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.pref.VisorPreferences

/**
 * Chart model for memory metrics rates series.
 */
class VisorMemoryMetricsRatesChartModel(prefGrp: String) extends VisorTimeLineChartModel {
    /** Preferences prefix. */
    @impl val prefName: String = "memoryMetricsRates"

    /** Preferences span. */
    @impl val spanPrefName: String = "%s.%s.span".format(prefGrp, prefName)

    /** Current series of this model. */
    @volatile private[this] var curSeries: Seq[VisorTimeLineChartSeries] =
        // Evaluated before curSeries is assigned, so retainSeries first sees null. Node IDs and
        // names are taken from cindy because the fields declared below are still unset here.
        makeSeries(VisorGuiModel.cindy.nodeIds.toSet, VisorGuiModel.cindy.dataRegionMetricsNames.toSet)

    // Set previous selected series.
    if (curSeries != null) {
        // The index range matches the three rate series built in makeSeries and must track that
        // count.
        for (idx <- 0 until 3)
            curSeries(idx).selected = VisorPreferences.enabledSeries(curSeries(idx).selectedPrefName)
    }

    /** Current Y axis. */
    @impl val yAxis = new VisorFloatNumberChartAxis()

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
            // Replaces just the names. nodeIds is reused as last set, and it is empty until
            // nodeLsnr has run once.
            memoryMetricsNames = related.toSet

            curSeries = makeSeries(nodeIds, memoryMetricsNames)

            // Notification comes last so any listener reading series gets the new sequence.
            fireModelChanged()
        }
    }

    val nodeLsnr = new VisorRelatedPanelListener[UUID] {
        override def onRelatedChanged(related: Seq[UUID]) = {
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
    override def filterYAxis(min: Double, max: Double): (Double, Double) = (0d, if (max <= 1) 1d else math.ceil(max * 1.05))

    /**
     * @param nids Selected node IDs.
     * @param policies Selected memory metrics names.
     * @return Newly created series.
     */
    private[this] def makeSeries(nids: Set[UUID], policies: Set[String]): Seq[VisorTimeLineChartSeries] = {
        val newSeq = IndexedSeq(
            new VisorPagesAllocationRateSeries(nids, policies, prefGrp, prefName),
            new VisorPagesEvictionRateSeries(nids, policies, prefGrp, prefName),
            new VisorPagesReplaceRateSeries(nids, policies, prefGrp, prefName)
        )

        // The old sequence is passed before it is overwritten by the caller with newSeq.
        retainSeries(curSeries, newSeq)

        newSeq
    }
}
