package org.renvano.visor.gui.charts.models

import org.apache.ignite.internal.util.scala.impl
import org.renvano.visor.gui.VisorCollectionUtils.different
import org.renvano.visor.gui.charts.axis.VisorNumberChartAxis
import org.renvano.visor.gui.charts.series._
import org.renvano.visor.gui.charts.timeline.{VisorTimeLineChartModel, VisorTimeLineChartSeries}
import org.renvano.visor.gui.common.VisorRelatedPanelListener2

import java.util.UUID

/**
  * Model for sender hubs chart.
  */
class VisorDrSenderHubsChartModel(prefGrp: String)
    extends VisorTimeLineChartModel with VisorRelatedPanelListener2[UUID, String] {
    
    @impl val prefName: String = "drSenderHubs"

    @impl val spanPrefName = "%s.%s.span".format(prefGrp, prefName)

    @impl val yAxis = new VisorNumberChartAxis

    private[this] var lastNids: Set[UUID] = Set.empty
    
    private[this] var lastCaches: Set[String] = Set.empty

    /**
     * Declared after lastNids and lastCaches because makeSeries reads them during this
     * initializer; curSeries is still null at that point.
     */
    private[this] var curSeries: Seq[VisorTimeLineChartSeries] = makeSeries()

    @impl def series: Seq[VisorTimeLineChartSeries] = curSeries

    /**
     * Fallback Y-axis top when max is 1.0 or less. Otherwise filterYAxis uses max * 1.05 rounded
     * up, so 10 gives 11. The lower bound is always 0.
     */
    private[this] val DFLT_Y_AXIS_MAX = 10

    /**
      * @param first Related Panel node IDs to listen to.
      * @param second Related Panel caches to listen to.
      */
    @impl def onRelatedChanged(first: Seq[UUID], second: Seq[String]) {
        // Skips the rebuild and notification when neither selection changed.
        if (different(lastNids.toSeq, first) || different(lastCaches.toSeq, second)) {
            lastNids = first.toSet
            lastCaches = second.toSet

            curSeries = makeSeries()

            fireModelChanged() // Notify on model changes.
        }
    }

    /**
      * Control automatic Y-axis adjusting.
      *
      * @param min Y-axis minimal value.
      * @param max Y-axis maximum value.
      * @return Adjusted bounds for Y-axis.
      */
    override def filterYAxis(min: Double, max: Double) = (.0, if (max <= 1.0) DFLT_Y_AXIS_MAX else max * 1.05 ceil)

    /**
      * Creates plot series for given set of node IDs.
      *
      * @return Plot series.
      */
    private[this] def makeSeries(): Seq[VisorTimeLineChartSeries] = {
        val newSeries = IndexedSeq(
            new VisorDrSenderHubBatchesReceivedSeries(lastNids, lastCaches, prefGrp, prefName),
            new VisorDrSenderHubEntriesReceivedSeries(lastNids, lastCaches, prefGrp, prefName)
        )

        // Gets the series still in use; curSeries is reassigned only after this returns.
        retainSeries(curSeries, newSeries)

        newSeries
    }
}
