/*
 * Builds a percent-scaled timeline chart with eight series for the selected nodes and caches:
 * cache hit, miss, read, write, commit and rollback ratios, plus CPU usage and average heap. The
 * first series list is built from the node ids and cache names held by VisorGuiModel.cindy. The
 * list is rebuilt as a whole whenever the cache or node listener reports a new selection, and
 * fireModelChanged then tells observers. The selection and the series are kept in volatile fields,
 * so series reads see the latest list.
 */
package org.renvano.visor.gui.charts.models

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.charts.axis.VisorPercentChartAxis
import org.renvano.visor.gui.charts.series._
import org.renvano.visor.gui.charts.timeline.{VisorTimeLineChartModel, VisorTimeLineChartSeries}
import org.renvano.visor.gui.common.VisorRelatedPanelListener
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.pref.VisorPreferences

import java.util.UUID

import scala.collection.Seq

/**
 * Caches operations chart model.
 *
 * @param prefGrp VisorPreferences group this model attached to.
 */
class VisorCachesOperationsChartModel(prefGrp: String) extends VisorTimeLineChartModel {
    @impl val prefName = "cachesOperations"

    /**
     * Preference key for the time span; for example, prefGrp "main" yields
     * "main.cachesOperations.span".
     */
    @impl val spanPrefName = "%s.%s.span".format(prefGrp, prefName)

    /**
     * makeSeries runs while this field is still being assigned, so its retainSeries call receives
     * null as the previous series.
     */
    @volatile private[this] var curSeries = makeSeries(VisorGuiModel.cindy.nodeIds, VisorGuiModel.cindy.cacheNames)

    if (curSeries != null) {
        // Positions 1, 3, 4 and 5 hold the miss, write, commit and rollback ratio series from
        // makeSeries, so reordering makeSeries changes which series these lines switch. They stay
        // unselected unless a stored preference says otherwise.
        curSeries(1).selected = VisorPreferences.getBoolProperty(curSeries(1).selectedPrefName, dflt = false)
        curSeries(3).selected = VisorPreferences.getBoolProperty(curSeries(3).selectedPrefName, dflt = false)
        curSeries(4).selected = VisorPreferences.getBoolProperty(curSeries(4).selectedPrefName, dflt = false)
        curSeries(5).selected = VisorPreferences.getBoolProperty(curSeries(5).selectedPrefName, dflt = false)
    }

    /** Y axis to show percent */
    @impl val yAxis = new VisorPercentChartAxis

    /**
     * nodeIds starts with all nodes from cindy, as the first series do, and cacheNames starts
     * empty. Each listener rebuilds from both of them, so each change joins the new selection with
     * the last one received from the other panel.
     */
    @volatile private[this] var nodeIds: Seq[UUID] = VisorGuiModel.cindy.nodeIds

    @volatile private[this] var cacheNames = Seq.empty[String]

    /** Caches panel listener. */
    val cacheLsnr = new VisorRelatedPanelListener[String] {
        @impl def onRelatedChanged(related: Seq[String]) {
            cacheNames = related

            curSeries = makeSeries(nodeIds, cacheNames)

            fireModelChanged()
        }
    }

    /** Nodes panel listener. */
    val nodeLsnr = new VisorRelatedPanelListener[UUID] {
        @impl def onRelatedChanged(related: Seq[UUID]) {
            nodeIds = related

            curSeries = makeSeries(nodeIds, cacheNames)

            fireModelChanged()
        }
    }

    @impl def series: Seq[VisorTimeLineChartSeries] = curSeries

    /**
     * Ignores min and max and always returns the same fixed range, because every series is a
     * percentage.
     */
    override def filterYAxis(min: Double, max: Double) = Y_AXIS_0_TO_100_PERCENT_RANGE

    /**
     * Construct series.
     *
     * @param nids Selected nodes Ids.
     * @param caches Selected caches names.
     */
    private[this] def makeSeries(nids: Seq[UUID], caches: Seq[String]): Seq[VisorTimeLineChartSeries] = {
        val newSeq = IndexedSeq(
            new VisorCacheHitRatioSeries(nids, caches, prefGrp, prefName),
            new VisorCacheMissRatioSeries(nids, caches, prefGrp, prefName),
            new VisorCacheReadRatioSeries(nids, caches, prefGrp, prefName),
            new VisorCacheWriteRatioSeries(nids, caches, prefGrp, prefName),
            new VisorCacheCommitRatioSeries(nids, caches, prefGrp, prefName),
            new VisorCacheRollbackRatioSeries(nids, caches, prefGrp, prefName),
            new VisorCpuUsageSeries(nids, prefGrp, prefName),
            new VisorTakenHeapAvgSeries(nids, prefGrp, prefName)
        )

        // Hands the previous and the new series to the inherited retainSeries before the caller
        // replaces curSeries.
        retainSeries(curSeries, newSeq)

        newSeq
    }
}
