/*
 * Supplies a time-line chart of MongoDB query, update, insert and remove counts, filtered by both
 * selected node IDs and selected collection names. Node IDs start from VisorGuiModel.cindy and
 * collections start empty. Each kind of selection event updates its own field, rebuilds all four
 * series from both fields and then fires a model change. Old and new lists pass through
 * retainSeries before the new list is stored. The Y axis starts at zero with a floor of 100.
 */
package org.renvano.visor.gui.charts.models

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.charts.axis.VisorNumberChartAxis
import org.renvano.visor.gui.charts.series._
import org.renvano.visor.gui.charts.timeline.{VisorTimeLineChartModel, VisorTimeLineChartSeries}
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.nodes.{VisorNodesSelectionEvent, VisorNodesSelectionListener}
import org.renvano.visor.gui.tabs.mongo.{VisorMongoCollectionsSelectionEvent, VisorMongoCollectionsSelectionListener}

/**
 * GUI model for MongoDB counters (queries/updates/removes/inserts).
 */
class VisorMongoCountersChartModel(prefGroup: String) extends VisorTimeLineChartModel
    with VisorNodesSelectionListener with VisorMongoCollectionsSelectionListener {
    @impl val prefName = "mongodbCounters"
    @impl val spanPrefName = "%s.%s.span".format(prefGroup, prefName)

    /**
     * This is declared before seq so it already holds a value when seq's initializer calls
     * makeSeries.
     */
    @volatile private[this] var nids = VisorGuiModel.cindy.nodeIds.toSeq

    /**
     * This is declared before seq for the same reason, so the first series set is built with no
     * collections.
     */
    @volatile private[this] var collections = Seq.empty[String]

    @volatile private[this] var seq: Seq[VisorTimeLineChartSeries] = makeSeries()

    @impl def series: Seq[VisorTimeLineChartSeries] = seq

    @impl val yAxis = new VisorNumberChartAxis

    @impl def pointTipFormat = null

    @impl def onNodesSelectionChange(e: VisorNodesSelectionEvent) {
        nids = e.nodeIds

        // The field is set before the rebuild because makeSeries reads nids and collections from
        // fields rather than taking them as arguments.
        seq = makeSeries()

        fireModelChanged()
    }

    @impl def onMongoCollectionsSelectionChanged(e: VisorMongoCollectionsSelectionEvent) {
        collections = e.collections

        // The same order applies here: the new collections must be stored before makeSeries reads
        // them.
        seq = makeSeries()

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
        // The min argument is ignored. For example, max 50 gives (0, 100), max 200 gives 210, so
        // (0, 210), and max 101 gives 106.05, rounded up to 107.
        0d -> (if (max <= 100)
            100d
        else
            (max * 1.05).ceil)

    /**
     * Creates series for selected nodes.
     * @return Series for metrics.
     */
    private[this] def makeSeries(): Seq[VisorTimeLineChartSeries] = {
        val newSeq =
            IndexedSeq(
                new VisorMongoQueriesSeries(nids, collections, prefGroup, prefName),
                new VisorMongoUpdatesSeries(nids, collections, prefGroup, prefName),
                new VisorMongoInsertsSeries(nids, collections, prefGroup, prefName),
                new VisorMongoRemovesSeries(nids, collections, prefGroup, prefName)
            )

        // On the first call, made from seq's own initializer, seq is still null.
        retainSeries(seq, newSeq)

        newSeq
    }
}
