package org.renvano.visor.gui.charts.models

import java.util.UUID
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.charts.axis.VisorMbChartAxis
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.model.data.VisorNode
import org.renvano.visor.gui.pref.VisorPreferences
import org.renvano.visor.gui.charts.series.{VisorCommittedHeapAvgSeries, VisorCommittedHeapTotalSeries, VisorMaxHeapAvgSeries, VisorMaxHeapTotalSeries, VisorUsedHeapAvgSeries, VisorUsedHeapTotalSeries}
import org.renvano.visor.gui.charts.timeline.{VisorTimeLineChartSeries, VisorTimeLineChartModel}
import org.renvano.visor.gui.common.VisorRelatedPanelListener

/**
 * Heap chart model.
 */
class VisorHeapChartModel(filter: (VisorNode) => Boolean = (_) => true, prefGrp: String)
    extends VisorTimeLineChartModel with VisorRelatedPanelListener[UUID] {
    @impl val prefName = "heap"
    /**
     * With prefGrp "node" this gives "node.heap.span".
     */
    @impl val spanPrefName = "%s.%s.span".format(prefGrp, prefName)
    
    /**
     * Must be declared before the selection loop below, which reads seq during construction.
     */
    @volatile private[this] var seq: Seq[VisorTimeLineChartSeries] =
        makeSeries(VisorGuiModel.cindy.nodes.filter(filter) map(_.id) toSet)

    // Pick up saved user selection.
    seq.drop(3).foreach(sr => sr.selected = VisorPreferences.getBoolProperty(sr.selectedPrefName, dflt = false))
    
    @impl val yAxis = new VisorMbChartAxis

    /**
     * @return The data series for this chart model.
     */
    @impl def series: Seq[VisorTimeLineChartSeries] = seq

    @impl def onRelatedChanged(related: Seq[UUID]) {
        seq = makeSeries(related.toSet)

        // Fire only after the assignment so listeners read the new series.
        fireModelChanged()
    }

    /**
     * Recalc Y axis. Max gets 5% headroom, or 100 MB when there is no data.
     *
     * @param min Min Y value.
     * @param max Max Y value.
     * @return New min and max Y values.
     */
    override def filterYAxis(min: Double, max: Double): (Double, Double) = {
        (min, if (max <= 1.0) 100 * (1 << 20) else Math.ceil(max * 1.05))
    }

    /**
     *
     * @param nids Selected nodes IDs.
     * @return New series.
     */
    private[this] def makeSeries(nids: Set[UUID]): Seq[VisorTimeLineChartSeries] = {
        // Keep this order: the first three series are totals and the last three averages, and the
        // constructor's drop(3) applies saved selection to the averages only.
        val newSeq = IndexedSeq(
            new VisorMaxHeapTotalSeries(nids.toSeq, prefGrp, prefName),
            new VisorCommittedHeapTotalSeries(nids.toSeq, prefGrp, prefName),
            new VisorUsedHeapTotalSeries(nids.toSeq, prefGrp, prefName),
            new VisorMaxHeapAvgSeries(nids.toSeq, prefGrp, prefName),
            new VisorCommittedHeapAvgSeries(nids.toSeq, prefGrp, prefName),
            new VisorUsedHeapAvgSeries(nids.toSeq, prefGrp, prefName)
        )
    
        // On the first call, from seq's own initializer, seq is still null.
        retainSeries(seq, newSeq)
    
        newSeq
    }
}
