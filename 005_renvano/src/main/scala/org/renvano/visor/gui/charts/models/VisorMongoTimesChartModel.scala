/*
 * Supplies a timeline chart of Mongo query, update, insert and remove times, each split into min,
 * average and max series over the selected nodes and collections. The series are built in the
 * constructor and rebuilt whenever the node or collection selection changes: each callback stores
 * the new selection, creates twelve fresh series and then notifies listeners. The Y axis always
 * starts at zero and reaches at least 5; above that it is 5% over the largest value, rounded up,
 * so a max of 10 gives (0, 11).
 */
package org.renvano.visor.gui.charts.models

import java.util.UUID

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.charts.axis.VisorMsChartAxis
import org.renvano.visor.gui.charts.series._
import org.renvano.visor.gui.charts.timeline.{VisorTimeLineChartModel, VisorTimeLineChartSeries}
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.nodes.{VisorNodesSelectionEvent, VisorNodesSelectionListener}
import org.renvano.visor.gui.tabs.mongo.{VisorMongoCollectionsSelectionEvent, VisorMongoCollectionsSelectionListener}

/**
 * Chart model for Mongo operation times.
 */
class VisorMongoTimesChartModel extends VisorTimeLineChartModel
    with VisorNodesSelectionListener with VisorMongoCollectionsSelectionListener {
    /**
     * Volatile because the callbacks overwrite these fields while series may be read by another
     * thread. Each series takes the selection when it is built, so a new selection takes effect
     * only through makeSeries.
     */
    @volatile private[this] var nids: Seq[UUID] = _
    @volatile private[this] var collections: Seq[String] = _

    @volatile private[this] var seq: Seq[VisorTimeLineChartSeries] = _

    // Starts from every node known to the GUI model and from no collections.
    nids = VisorGuiModel.cindy.nodeIds.toSeq
    collections = Seq.empty
    seq = makeSeries()

    if (seq != null) {
        // First we disable all series.
        seq.foreach(_.setEnabled(false))

        // Second we enable some series.
        seq(1).setEnabled(true)
        // The indices follow the order in makeSeries: 1, 4, 7 and 10 are the average query,
        // update, insert and remove series, so only the averages are shown at first.
        seq(4).setEnabled(true)
        seq(7).setEnabled(true)
        seq(10).setEnabled(true)
    }

    @impl val yAxis = new VisorMsChartAxis

    /**
     * @return Sequence of series in this model.
     */
    @impl def series: Seq[VisorTimeLineChartSeries] = seq

    /**
     * @return How to format point in tool tip.
     */
    @impl def pointTipFormat: Null = null

    /**
     * Nodes selection change callback.
     *
     * @param e Nodes selection change event.
     */
    @impl def onChange(e: VisorNodesSelectionEvent) {
        nids = e.nodeIds

        // nids must be set first because makeSeries reads the field directly. fireModelChanged
        // comes after seq is replaced, so a read of series on notification sees the rebuilt set.
        seq = makeSeries()

        fireModelChanged()
    }

    /**
     * Mongo collections selection change callback.
     *
     * @param e Mongo collections selection change event.
     */
    @impl def onMongoCollectionsSelectionChanged(e: VisorMongoCollectionsSelectionEvent) {
        collections = e.collections

        seq = makeSeries()

        fireModelChanged()
    }

    /** Filter by Y axis values */
    override def filterYAxis(min: Double, max: Double): (Double, Double) =
        (0d, if (max <= 5) 5d else (max * 1.05).ceil)

    /**
     * Creates sequence of series with given parameters.
     */
    private def makeSeries() : Seq[VisorTimeLineChartSeries] = {
        val newSeq = IndexedSeq(
            new VisorMongoMinQueryTimeSeries(nids, collections),
            new VisorMongoAvgQueryTimeSeries(nids, collections),
            new VisorMongoMaxQueryTimeSeries(nids, collections),
            new VisorMongoMinUpdateTimeSeries(nids, collections),
            new VisorMongoAvgUpdateTimeSeries(nids, collections),
            new VisorMongoMaxUpdateTimeSeries(nids, collections),
            new VisorMongoMinInsertTimeSeries(nids, collections),
            new VisorMongoAvgInsertTimeSeries(nids, collections),
            new VisorMongoMaxInsertTimeSeries(nids, collections),
            new VisorMongoMinRemoveTimeSeries(nids, collections),
            new VisorMongoAvgRemoveTimeSeries(nids, collections),
            new VisorMongoMaxRemoveTimeSeries(nids, collections)
        )

        // seq still holds the previous series here, or null on the call from the constructor,
        // because callers assign the result only after makeSeries returns.
        retainSeries(seq, newSeq)

        newSeq
    }
}
