/*
 * Builds the time-line chart series that plot Mongo collection metrics for a chosen set of nodes
 * and collections. Every series reads samples from the shared VisorGuiModel.cindy model. From one
 * sample, metrics picks the matching collection entries, the abstract metric takes one number from
 * each entry, and value folds those numbers into a single y. Throughput series turn the difference
 * between two consecutive history samples into a per-second rate. Time series plot each sample's
 * folded value directly, as a minimum, average or maximum. Concrete classes only choose the
 * metric, the labels and the chart style.
 */
package org.renvano.visor.gui.charts.series

import java.util.UUID

import com.jidesoft.chart.model.{ChartPoint, Chartable}
import com.jidesoft.chart.style.ChartStyle
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorFormat
import org.renvano.visor.gui.charts.VisorChartDefaults._
import org.renvano.visor.gui.charts.timeline.VisorTimeLineChartSeries
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.model.data.{VisorMongo, VisorMongoCollectionMetrics}

/**
 * Base series for Mongo collection metrics charts.
 *
 * @param nids Mongo nodes IDs.
 * @param collections Collections names.
 * @param crosshairTitle Crosshair title.
 */
abstract class VisorMongoSeries(
    nids: Seq[UUID],
    collections: Seq[String],
    crosshairTitle: String
) extends VisorTimeLineChartSeries {
    // Every point computation and the crosshair use these three arguments, so a null is rejected
    // when the series is built rather than later while drawing.
    assert(nids != null)
    assert(collections != null)
    assert(crosshairTitle != null)

    /**
     * Turns a chart point into the crosshair's two texts: the x coordinate, a timestamp held as a
     * Double, formatted by formatTipTime, and the title followed by y rounded to a whole number; y
     * = 12.6 with the title "Queries:" gives "Queries: 13".
     */
    @impl def crosshair = (x: Double, y: Double) =>
        (formatTipTime(x.toLong), crosshairTitle + " " + y.round)

    /**
     * Gets metric for collection.
     *
     * @param m Collection metrics.
     * @return Metric value.
     */
    protected def metric(m: VisorMongoCollectionMetrics): Double

    /**
     * Gets metrics.
     *
     * @param mongos Mongo data.
     * @return Metrics.
     */
    protected def metrics(mongos: Map[UUID, VisorMongo]) =
        // Keeps only entries from nodes in nids, flattens their per-collection metrics, keeps
        // those whose fullName is in collections and maps each through metric. A node or
        // collection absent from the sample contributes nothing, so the result can be empty. The
        // same collection reported by two nodes yields two values.
        mongos.filterKeys(nids.contains).values flatMap(_.metrics.collectionMetrics()) filter
            (c => collections.contains(c.fullName)) map metric

    /**
     * Gets value.
     *
     * @param values Values.
     * @return Value.
     */
    protected def value(values: Iterable[Double]) = values.sum
}

/**
 * Base series for Mongo collection throughput metrics charts.
 *
 * @param nids Mongo nodes IDs.
 * @param collections Collections names.
 * @param crosshairTitle Crosshair title.
 */
abstract class VisorMongoThroughputSeries(
    nids: Seq[UUID],
    collections: Seq[String],
    crosshairTitle: String
) extends VisorMongoSeries(nids, collections, crosshairTitle) {
    /**
     * Rate per second between two history samples, each a (timestamp, node data) pair: the folded
     * metric of the current sample minus that of the previous, times 1000 over the timestamp gap,
     * which reads the timestamps as milliseconds. A summed count going from 500 to 800 across a
     * 2000 ms gap gives 300 * 1000 / 2000 = 150.
     */
    private[this] def throughput(prev: (Long, Map[UUID, VisorMongo]), curr: (Long, Map[UUID, VisorMongo])) = {
        val timeDiff = curr._1 - prev._1

        val valuesPrev = metrics(prev._2)
        val valuesCurr = metrics(curr._2)

        val diff = value(valuesCurr) - value(valuesPrev)

        // A zero or negative gap, such as two samples with the same timestamp, yields 0 instead of
        // a division by zero or a rate against reversed time.
        if (timeDiff > 0) diff.toDouble * 1000 / timeDiff else 0
    }

    /**
     * Plots the rate between the two newest history samples. The point's x comes from lastUpdate,
     * not from the newest sample's own timestamp.
     */
    @impl def latestPoint: Chartable = {
        val x = VisorGuiModel.cindy.lastUpdate
        val hist = VisorGuiModel.cindy.mongosHistory

        // With fewer than two samples there is no interval to measure, so the point falls back to
        // y = 0.
        if (hist.size > 1) {
            // takeRight keeps the history's order, so head is the earlier of the two entries and
            // last the later one, as throughput expects its previous sample first.
            val lastMetrics = hist.takeRight(2)

            val y = throughput(lastMetrics.head, lastMetrics.last)

            new ChartPoint(x, y)
        }
        else
            new ChartPoint(x, 0)
    }

    /**
     * Builds one point per consecutive pair of history samples whose timestamps lie in the
     * inclusive range [min, max], placed at the later sample's timestamp. So n samples in range
     * give n - 1 points, and a range holding a single sample returns an empty sequence.
     */
    @impl def rangePoints(min: Double, max: Double): IndexedSeq[Chartable] = {
        // The range must not be inverted; min == max is allowed and selects samples at exactly
        // that time.
        assert(max >= min)

        var seq = IndexedSeq.empty[Chartable]

        // The range is applied before pairing, so the earliest point's rate is measured from a
        // sample inside the range, never from one just before min.
        val hist = VisorGuiModel.cindy.mongosHistory.filter(kv => kv._1 >= min && kv._1 <= max)

        if (hist.size > 1) {
            // Two iterators over the same samples, the second one step ahead; each loop turn
            // advances both, pairing sample i with sample i + 1.
            val prev = hist.iterator
            val curr = hist.tail.iterator

            while (curr.hasNext) {
                val kv = curr.next()

                val y = throughput(prev.next(), kv)

                // Each append rebuilds seq as a new immutable IndexedSeq, and the points stay in
                // history order.
                seq :+= new ChartPoint(kv._1, y)
            }
        }

        seq
    }
}

/**
 * Queries throughput series.
 *
 * @param nids Mongo nodes IDs.
 * @param collections Collections names.
 */
class VisorMongoQueriesSeries(nids: Seq[UUID], collections: Seq[String])
    extends VisorMongoThroughputSeries(nids, collections, "Queries:") {
    /**
     * Legend label and tooltip; the crosshair uses the "Queries:" title passed to the base class
     * instead.
     */
    @impl val name = "Queries/sec."
    @impl val tooltip = "Queries Per Second"
    @impl val style: ChartStyle = MONGO_QUERIES_SERIES_STYLE

    /**
     * The query count of each matching collection; throughput turns the summed counts of two
     * samples into queries per second.
     */
    @impl protected def metric(m: VisorMongoCollectionMetrics) = m.queries
}

/**
 * Updates throughput series.
 *
 * @param nids Mongo nodes IDs.
 * @param collections Collections names.
 */
class VisorMongoUpdatesSeries(nids: Seq[UUID], collections: Seq[String])
    extends VisorMongoThroughputSeries(nids, collections, "Updates:") {
    @impl val name = "Updates/sec."
    @impl val tooltip = "Updates Per Second"
    @impl val style: ChartStyle = MONGO_UPDATES_SERIES_STYLE

    /**
     * The update count per collection, summed over nodes and collections before the per-second
     * rate is taken.
     */
    @impl protected def metric(m: VisorMongoCollectionMetrics) = m.updates
}

/**
 * Insert throughput series.
 *
 * @param nids Mongo nodes IDs.
 * @param collections Collections names.
 */
class VisorMongoInsertsSeries(nids: Seq[UUID], collections: Seq[String])
    extends VisorMongoThroughputSeries(nids, collections, "Inserts:") {
    @impl val name = "Inserts/sec."
    @impl val tooltip = "Inserts Per Second"
    @impl val style: ChartStyle = MONGO_INSERTS_SERIES_STYLE

    /**
     * The insert count per collection, summed the same way before the rate is computed.
     */
    @impl protected def metric(m: VisorMongoCollectionMetrics) = m.inserts
}

/**
 * Removes throughput series.
 *
 * @param nids Mongo nodes IDs.
 * @param collections Collections names.
 */
class VisorMongoRemovesSeries(nids: Seq[UUID], collections: Seq[String])
    extends VisorMongoThroughputSeries(nids, collections, "Removes:") {
    @impl val name = "Removes/sec."
    @impl val tooltip = "Removes Per Second"
    @impl val style: ChartStyle = MONGO_REMOVES_SERIES_STYLE

    /**
     * The remove count per collection, summed the same way before the rate is computed.
     */
    @impl protected def metric(m: VisorMongoCollectionMetrics) = m.removes
}

/**
 * Base series for Mongo collection time metrics charts.
 *
 * @param nids Mongo nodes IDs.
 * @param collections Collections names.
 * @param crosshairTitle Crosshair title.
 */
abstract class VisorMongoTimeSeries(
    nids: Seq[UUID],
    collections: Seq[String],
    crosshairTitle: String
) extends VisorMongoSeries(nids, collections, crosshairTitle) {
    /**
     * Time series show y as a duration: the rounded value goes through
     * VisorFormat.hmssSmartSpanPart with 2 as its second argument instead of being printed as a
     * plain number.
     */
    override def crosshair = (x: Double, y: Double) =>
        (formatTipTime(x.toLong), crosshairTitle + " " + VisorFormat.hmssSmartSpanPart(y.round, 2))

    /**
     * Reads the current model data, VisorGuiModel.cindy.mongos, rather than history, so no
     * previous sample is needed.
     */
    @impl def latestPoint: Chartable = {
        val values = metrics(VisorGuiModel.cindy.mongos)

        // When no node or collection matches, x falls back to 0 instead of the last update time,
        // and y is what value returns for an empty input, which is 0 for the base sum and for the
        // min, average and max variants below.
        val x = if (values.nonEmpty) VisorGuiModel.cindy.lastUpdate else 0

        val y = value(values)

        new ChartPoint(x, y)
    }

    /**
     * One point per history sample whose timestamp lies in [min, max], placed at that sample's
     * timestamp, with y folded from that sample alone. No pairing is needed, so n samples in range
     * give n points.
     */
    @impl def rangePoints(min: Double, max: Double): IndexedSeq[Chartable] = {
        assert(max >= min)

        var seq = IndexedSeq.empty[Chartable]

        val hist = VisorGuiModel.cindy.mongosHistory

        for (kv <- hist if kv._1 >= min && kv._1 <= max) {
            val y = value(metrics(kv._2))

            seq :+= new ChartPoint(kv._1, y)
        }

        seq
    }
}

/**
 * Base series for Mongo collection time metrics charts.
 *
 * Chart will show only minimum value.
 *
 * @param nids Mongo nodes IDs.
 * @param collections Collections names.
 * @param crosshairTitle Crosshair title.
 */
abstract class VisorMongoMinTimeSeries(
    nids: Seq[UUID],
    collections: Seq[String],
    crosshairTitle: String
) extends VisorMongoTimeSeries(nids, collections, crosshairTitle) {
    /**
     * min throws on an empty collection, so no matching collections gives 0. Otherwise the result
     * is the smallest value across all matching nodes and collections; 3, 7 and 5 give 3.
     */
    override protected def value(values: Iterable[Double]) = if (values.nonEmpty) values.min else 0
}

/**
 * Base series for Mongo collection time metrics charts.
 *
 * Chart will show only average value.
 *
 * @param nids Mongo nodes IDs.
 * @param collections Collections names.
 * @param crosshairTitle Crosshair title.
 */
abstract class VisorMongoAvgTimeSeries(
    nids: Seq[UUID],
    collections: Seq[String],
    crosshairTitle: String
) extends VisorMongoTimeSeries(nids, collections, crosshairTitle) {
    /**
     * A plain mean that weights every per-collection value equally: 2, 4 and 9 give 15 / 3 = 5. An
     * empty input gives 0 instead of dividing by zero.
     */
    override protected def value(values: Iterable[Double]) = if (values.nonEmpty) values.sum / values.size else 0
}

/**
 * Base series for Mongo collection time metrics charts.
 *
 * Chart will show only maximum value.
 *
 * @param nids Mongo nodes IDs.
 * @param collections Collections names.
 * @param crosshairTitle Crosshair title.
 */
abstract class VisorMongoMaxTimeSeries(
    nids: Seq[UUID],
    collections: Seq[String],
    crosshairTitle: String
) extends VisorMongoTimeSeries(nids, collections, crosshairTitle) {
    /**
     * The largest value across matching nodes and collections; 3, 7 and 5 give 7. An empty input
     * gives 0 because max would throw.
     */
    override protected def value(values: Iterable[Double]) = if (values.nonEmpty) values.max else 0
}

/**
 * Min queries time series.
 *
 * @param nids Mongo nodes IDs.
 * @param collections Collections names.
 */
class VisorMongoMinQueryTimeSeries(nids: Seq[UUID], collections: Seq[String])
    extends VisorMongoMinTimeSeries(nids, collections, "Min Query Time:") {
    @impl val name = "Min Query Time"
    @impl val tooltip = "Min Query Time"
    @impl val style: ChartStyle = MONGO_MIN_QUERY_TIME_SERIES_STYLE

    /**
     * The minimum query time of each collection; the min fold shows the lowest of them.
     */
    @impl protected def metric(m: VisorMongoCollectionMetrics) = m.minQueryTime
}

/**
 * Average queries time series.
 *
 * @param nids Mongo nodes IDs.
 * @param collections Collections names.
 */
class VisorMongoAvgQueryTimeSeries(nids: Seq[UUID], collections: Seq[String])
    extends VisorMongoAvgTimeSeries(nids, collections, "Avg Query Time:") {
    @impl val name = "Average Query Time"
    @impl val tooltip = "Average Query Time"
    @impl val style: ChartStyle = MONGO_AVG_QUERY_TIME_SERIES_STYLE

    /**
     * The average query time of each collection; the series plots the plain mean of these
     * averages.
     */
    @impl protected def metric(m: VisorMongoCollectionMetrics) = m.avgQueryTime
}

/**
 * Max queries time series.
 *
 * @param nids Mongo nodes IDs.
 * @param collections Collections names.
 */
class VisorMongoMaxQueryTimeSeries(nids: Seq[UUID], collections: Seq[String])
    extends VisorMongoMaxTimeSeries(nids, collections, "Max Query Time:") {
    @impl val name = "Max Query Time"
    @impl val tooltip = "Max Query Time"
    @impl val style: ChartStyle = MONGO_MAX_READ_TIME_SERIES_STYLE

    /**
     * The maximum query time of each collection; the chart shows the highest across all matches.
     */
    @impl protected def metric(m: VisorMongoCollectionMetrics) = m.maxQueryTime

    override protected def value(values: Iterable[Double]) = if (values.nonEmpty) values.max else 0
}

/**
 * Min updates time series.
 *
 * @param nids Mongo nodes IDs.
 * @param collections Collections names.
 */
class VisorMongoMinUpdateTimeSeries(nids: Seq[UUID], collections: Seq[String])
    extends VisorMongoMinTimeSeries(nids, collections, "Min Update Time:") {
    @impl val name = "Min Update Time"
    @impl val tooltip = "Min Update Time"
    @impl val style: ChartStyle = MONGO_MIN_UPDATE_TIME_SERIES_STYLE

    /**
     * The minimum update time of each collection; the lowest across all matches is plotted.
     */
    @impl protected def metric(m: VisorMongoCollectionMetrics) = m.minUpdateTime
}

/**
 * Average updates time series.
 *
 * @param nids Mongo nodes IDs.
 * @param collections Collections names.
 */
class VisorMongoAvgUpdateTimeSeries(nids: Seq[UUID], collections: Seq[String])
    extends VisorMongoAvgTimeSeries(nids, collections, "Avg Update Time:") {
    @impl val name = "Average Update Time"
    @impl val tooltip = "Average Update Time"
    @impl val style: ChartStyle = MONGO_AVG_UPDATE_TIME_SERIES_STYLE

    /**
     * The average update time of each collection, averaged again with equal weight per collection.
     */
    @impl protected def metric(m: VisorMongoCollectionMetrics) = m.avgUpdateTime
}

/**
 * Max updates time series.
 *
 * @param nids Mongo nodes IDs.
 * @param collections Collections names.
 */
class VisorMongoMaxUpdateTimeSeries(nids: Seq[UUID], collections: Seq[String])
    extends VisorMongoMaxTimeSeries(nids, collections, "Max Update Time:") {
    @impl val name = "Max Update Time"
    @impl val tooltip = "Max Update Time"
    @impl val style: ChartStyle = MONGO_MAX_UPDATE_TIME_SERIES_STYLE

    /**
     * The maximum update time of each collection; the highest across all matches is plotted.
     */
    @impl protected def metric(m: VisorMongoCollectionMetrics) = m.maxUpdateTime
}

/**
 * Min inserts time series.
 *
 * @param nids Mongo nodes IDs.
 * @param collections Collections names.
 */
class VisorMongoMinInsertTimeSeries(nids: Seq[UUID], collections: Seq[String])
    extends VisorMongoMinTimeSeries(nids, collections, "Min Insert Time:") {
    @impl val name = "Min Insert Time"
    @impl val tooltip = "Min Insert Time"
    @impl val style: ChartStyle = MONGO_MIN_INSERT_TIME_SERIES_STYLE

    /**
     * The minimum insert time of each collection; the lowest across all matches is plotted.
     */
    @impl protected def metric(m: VisorMongoCollectionMetrics) = m.minInsertTime
}

/**
 * Average inserts time series.
 *
 * @param nids Mongo nodes IDs.
 * @param collections Collections names.
 */
class VisorMongoAvgInsertTimeSeries(nids: Seq[UUID], collections: Seq[String])
    extends VisorMongoAvgTimeSeries(nids, collections, "Avg Insert Time:") {
    @impl val name = "Average Insert Time"
    @impl val tooltip = "Average Insert Time"
    @impl val style: ChartStyle = MONGO_AVG_INSERT_TIME_SERIES_STYLE

    /**
     * The average insert time of each collection, averaged again with equal weight per collection.
     */
    @impl protected def metric(m: VisorMongoCollectionMetrics) = m.avgInsertTime
}

/**
 * Max inserts time series.
 *
 * @param nids Mongo nodes IDs.
 * @param collections Collections names.
 */
class VisorMongoMaxInsertTimeSeries(nids: Seq[UUID], collections: Seq[String])
    extends VisorMongoMaxTimeSeries(nids, collections, "Max Insert Time:") {
    @impl val name = "Max Insert Time"
    @impl val tooltip = "Max Insert Time"
    @impl val style: ChartStyle = MONGO_MAX_INSERT_TIME_SERIES_STYLE

    /**
     * The maximum insert time of each collection; the highest across all matches is plotted.
     */
    @impl protected def metric(m: VisorMongoCollectionMetrics) = m.maxInsertTime
}

/**
 * Min removes time series.
 *
 * @param nids Mongo nodes IDs.
 * @param collections Collections names.
 */
class VisorMongoMinRemoveTimeSeries(nids: Seq[UUID], collections: Seq[String])
    extends VisorMongoMinTimeSeries(nids, collections, "Min Remove Time:") {
    @impl val name = "Min Remove Time"
    @impl val tooltip = "Min Remove Time"
    @impl val style: ChartStyle = MONGO_MIN_REMOVE_TIME_SERIES_STYLE

    /**
     * The minimum remove time of each collection; the lowest across all matches is plotted.
     */
    @impl protected def metric(m: VisorMongoCollectionMetrics) = m.minRemoveTime
}

/**
 * Average removes time series.
 *
 * @param nids Mongo nodes IDs.
 * @param collections Collections names.
 */
class VisorMongoAvgRemoveTimeSeries(nids: Seq[UUID], collections: Seq[String])
    extends VisorMongoAvgTimeSeries(nids, collections, "Avg Remove Time:") {
    @impl val name = "Average Remove Time"
    @impl val tooltip = "Average Remove Time"
    @impl val style: ChartStyle = MONGO_AVG_REMOVE_TIME_SERIES_STYLE

    /**
     * The average remove time of each collection, averaged again with equal weight per collection.
     */
    @impl protected def metric(m: VisorMongoCollectionMetrics) = m.avgRemoveTime
}

/**
 * Max removes time series.
 *
 * @param nids Mongo nodes IDs.
 * @param collections Collections names.
 */
class VisorMongoMaxRemoveTimeSeries(nids: Seq[UUID], collections: Seq[String])
    extends VisorMongoMaxTimeSeries(nids, collections, "Max Remove Time:") {
    @impl val name = "Max Remove Time"
    @impl val tooltip = "Max Remove Time"
    @impl val style: ChartStyle = MONGO_MAX_REMOVE_TIME_SERIES_STYLE

    /**
     * The maximum remove time of each collection; the highest across all matches is plotted.
     */
    @impl protected def metric(m: VisorMongoCollectionMetrics) = m.maxRemoveTime
}
