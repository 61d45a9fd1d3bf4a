/*
 * Builds the twelve time-line series for minimum, average and maximum query, update, insert and
 * remove times, each scoped to the current node IDs and collection names. Node and collection
 * selection callbacks store the new filter, rebuild the whole list through makeSeries, then fire a
 * model change so the chart rereads the series. The filter fields and the series list are volatile
 * and replaced as whole values rather than mutated.
 */
package org.renvano.visor.gui.charts.models

import java.util.UUID

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.charts.axis.VisorMsChartAxis
import org.renvano.visor.gui.charts.series._
import org.renvano.visor.gui.charts.timeline.{VisorTimeLineChartModel, VisorTimeLineChartSeries}
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.nodes.{VisorNodesSelectionEvent, VisorNodesSelectionListener}
import org.renvano.visor.gui.pref.VisorPreferences
import org.renvano.visor.gui.tabs.mongo.{VisorMongoCollectionsSelectionEvent, VisorMongoCollectionsSelectionListener}

/**
 * Model for mongo min/avg/max query/update/remove/insert times chart.
 */
class VisorMongoTimesChartModel(prefGroup: String) extends VisorTimeLineChartModel with VisorNodesSelectionListener
    with VisorMongoCollectionsSelectionListener {
    /** Preferences unique ID. */
    @impl val prefName = "mongodbTimes"

    /** Preferences unique ID. */
    @impl val spanPrefName = "%s.%s.span".format(prefGroup, prefName)

    /**
     * Node IDs the series are built for; starts with every node ID known to VisorGuiModel.cindy
     * and is replaced on each node selection event.
     */
    @volatile private[this] var nids: Seq[UUID] = VisorGuiModel.cindy.nodeIds.toSeq

    /**
     * Collection names the series are built for; empty until the first collection selection event.
     */
    @volatile private[this] var collections: Seq[String] = Seq.empty

    /** Series. */
    @volatile private[this] var curSeries: Seq[VisorTimeLineChartSeries] = makeSeries()

    // Each series starts unselected unless its stored preference says otherwise; then indices 1,
    // 4, 7 and 10, the average query, update, insert and remove series in makeSeries order,
    // default to selected, and a stored preference still wins.
    if (curSeries != null) {
        curSeries.foreach(s => s.setSelected(VisorPreferences.getBoolProperty(s.selectedPrefName, false)))

        // Visible selected by default
        curSeries(1).setSelected(VisorPreferences.getBoolProperty(curSeries(1).selectedPrefName, true))
        curSeries(4).setSelected(VisorPreferences.getBoolProperty(curSeries(4).selectedPrefName, true))
        curSeries(7).setSelected(VisorPreferences.getBoolProperty(curSeries(7).selectedPrefName, true))
        curSeries(10).setSelected(VisorPreferences.getBoolProperty(curSeries(10).selectedPrefName, true))
    }

    /** Y axis descriptor. */
    @impl val yAxis: VisorMsChartAxis = new VisorMsChartAxis()

    /** Series. */
    @impl def series: Seq[VisorTimeLineChartSeries] = curSeries

    /** Buffer to format tool tip about this chart point. */
    @impl def pointTipFormat = null

    /**
     * Make series.
     */
    private[this] def makeSeries(): Seq[VisorTimeLineChartSeries] = {
        // The constructor's index-based defaults rely on this order, so reordering changes which
        // series start selected.
        val newSeq = IndexedSeq(
            // Query.
            new VisorMongoMinQueryTimeSeries(nids, collections, prefGroup, prefName),
            new VisorMongoAvgQueryTimeSeries(nids, collections, prefGroup, prefName),
            new VisorMongoMaxQueryTimeSeries(nids, collections, prefGroup, prefName),

            // Update.
            new VisorMongoMinUpdateTimeSeries(nids, collections, prefGroup, prefName),
            new VisorMongoAvgUpdateTimeSeries(nids, collections, prefGroup, prefName),
            new VisorMongoMaxUpdateTimeSeries(nids, collections, prefGroup, prefName),

            // Insert.
            new VisorMongoMinInsertTimeSeries(nids, collections, prefGroup, prefName),
            new VisorMongoAvgInsertTimeSeries(nids, collections, prefGroup, prefName),
            new VisorMongoMaxInsertTimeSeries(nids, collections, prefGroup, prefName),

            // Remove.
            new VisorMongoMinRemoveTimeSeries(nids, collections, prefGroup, prefName),
            new VisorMongoAvgRemoveTimeSeries(nids, collections, prefGroup, prefName),
            new VisorMongoMaxRemoveTimeSeries(nids, collections, prefGroup, prefName)
        )

        // Passes the previous and new series to the base model's retainSeries; during construction
        // curSeries is still null here, because the field is assigned only after this call
        // returns.
        retainSeries(curSeries, newSeq)

        newSeq
    }

    /**
     * Node selection change callback.
     *
     * @param e Node selection change event.
     */
    @impl def onNodesSelectionChange(e: VisorNodesSelectionEvent) {
        nids = e.nodeIds

        // The filter field must be stored first because makeSeries reads it; firing only after the
        // swap lets listeners see the new series.
        curSeries = makeSeries()

        fireModelChanged()
    }

    /**
     * Mongo collections selection change callback.
     *
     * @param e Mongo collections selection change event.
     */
    @impl def onMongoCollectionsSelectionChanged(e: VisorMongoCollectionsSelectionEvent) {
        collections = e.collections

        curSeries = makeSeries()

        fireModelChanged()
    }

    /**
     * The range always starts at 0; a max of 5 or less gives 0 to 5, otherwise 5% headroom is
     * rounded up, so a max of 12.3 gives 12.915 and a range of 0 to 13.
     */
    override def filterYAxis(min: Double, max: Double): (Double, Double) = {
        if (max <= 5) 0.0 -> 5.0 else 0.0 -> (max * 1.05).ceil
    }
}
