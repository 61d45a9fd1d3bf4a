/*
 * Supplies a time-line chart with twelve Mongo timing series (min, average and max for query,
 * update, insert and remove), filtered by the selected nodes and collections. Each selection
 * listener stores the new selection in a volatile field, rebuilds the whole series list through
 * makeSeries and then fires a model change. The order matters because makeSeries reads the fields
 * rather than the event. At construction, stored preferences decide which series are selected,
 * with the four averages on by default.
 */
package org.renvano.visor.gui.charts.models

import org.renvano.visor.gui.charts.axis.VisorMsChartAxis
import org.renvano.visor.gui.charts.timeline.{VisorTimeLineChartModel, VisorTimeLineChartSeries}
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.nodes.{VisorNodesSelectionEvent, VisorNodesSelectionListener}
import org.renvano.visor.gui.charts.series._
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.pref.VisorPreferences
import org.renvano.visor.gui.tabs.mongo.{VisorMongoCollectionsSelectionEvent, VisorMongoCollectionsSelectionListener}
import java.util.UUID

/**
 * ==Overview==
 * Contains data model for time line chart for mongo query, update, insert and remove time.
 */
class VisorMongoTimesChartModel(prefGroup: String)
    extends VisorTimeLineChartModel
    with VisorNodesSelectionListener
    with VisorMongoCollectionsSelectionListener {
    /** Preferences name. */
    @impl val prefName = "mongodbTimes"

    /** Preferences name for span. */
    @impl val spanPrefName = "%s.%s.span".format(prefGroup, prefName)

    /** Currently selected node IDs. */
    @volatile private[this] var nids: Seq[UUID] = VisorGuiModel.cindy.nodeIds.toSeq

    /** Currently selected collections names. */
    @volatile private[this] var collections = Seq.empty[String]

    /** Currently displayed series. */
    @volatile private[this] var curSeries = makeSeries()

    /** Currently displayed series. */
    @impl def series: Seq[VisorTimeLineChartSeries] = curSeries

    /** No custom tool tip for chart point. */
    @impl def pointTipFormat: Null = {
        null
    }

    /** Fixes lower Y-axis bound at zero and keeps a minimal upper bound. */
    override def filterYAxis(min: Double, max: Double): (Double, Double) =
        (0d, (if (max <= 5) 5d else max * 1.05d).ceil)

    // This step runs in the constructor after the curSeries initializer, and makeSeries always
    // returns a non-null list, so the guard passes once that initializer has run.
    if (curSeries != null) {
        // The first pass gives every series its stored selection, or false when none is stored.
        // The lines below then re-read the four average series with a default of true.
        curSeries.foreach(s => s.setSelected(VisorPreferences.getBoolProperty(s.selectedPrefName, false)))

        // Avg query time should be shown by default.
        curSeries(1).setSelected(VisorPreferences.getBoolProperty(curSeries(1).selectedPrefName, true))

        // Avg update time should be shown by default.
        curSeries(4).setSelected(VisorPreferences.getBoolProperty(curSeries(4).selectedPrefName, true))

        // Avg insert time should be shown by default.
        curSeries(7).setSelected(VisorPreferences.getBoolProperty(curSeries(7).selectedPrefName, true))

        // Avg remove time should be shown by default.
        curSeries(10).setSelected(VisorPreferences.getBoolProperty(curSeries(10).selectedPrefName, true))
    }

    /** Short y-axis descriptor. */
    @impl val yAxis = new VisorMsChartAxis()

    /**
     * Create chart series for selected nodes and collections.
     */
    private[this] def makeSeries(): Seq[VisorTimeLineChartSeries] = {
        // The constructor's indices depend on this min, avg, max order per operation, so the
        // average for group k sits at 3k+1. Insert is group 2, for example, which gives index 7.
        // Adding or reordering a series would move those defaults onto other series.
        val newSeq = IndexedSeq[VisorMongoTimeSeries](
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

        // Reads curSeries before the caller assigns the result, so retainSeries receives the
        // outgoing list and the new one. During construction curSeries is not yet assigned, so the
        // first call passes null.
        retainSeries(curSeries, newSeq)

        newSeq
    }

    /**
     * Node selection listener.
     */
    @impl def onNodesSelectionChange(e: VisorNodesSelectionEvent) {
        // Stored before makeSeries runs, because makeSeries reads nids from the field.
        nids = e.nodeIds

        curSeries = makeSeries()

        // Fired only after curSeries holds the new list, so anything reading series afterwards
        // sees the new selection.
        fireModelChanged()
    }

    /**
     * Mongo selection listener.
     */
    @impl def onMongoCollectionsSelectionChanged(e: VisorMongoCollectionsSelectionEvent) {
        // Same order as the node listener: store, rebuild, notify.
        collections = e.collections

        curSeries = makeSeries()

        fireModelChanged()
    }
}
