/*
 * Turns MongoDB execution metrics gathered in the GUI model into time-line chart series, one
 * series per operation kind and statistic. The base class picks metric values from a node-to-mongo
 * map by keeping only the chosen node IDs and collection full names, then takes one number per
 * collection through the abstract metric. Throughput subclasses compare each pair of neighbouring
 * history samples and plot a rate, while time subclasses plot one statistic per sample. Both read
 * the shared mongos history only inside its mutex. Concrete classes only fix the label, style,
 * preference key and the field read from the execution metrics.
 */
package org.renvano.visor.gui.charts.series

import java.util.UUID

import com.jidesoft.chart.model.{Chartable, ChartPoint}
import com.jidesoft.chart.style.ChartStyle
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorFormat
import org.renvano.visor.gui.charts.VisorChartDefaults
import org.renvano.visor.gui.charts.timeline.VisorTimeLineChartSeries
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.model.data.{VisorMongo, VisorMongoExecutionMetrics}

/**
 * Grid mongos series.
 */
abstract class VisorMongoSeries(
    nids: Seq[UUID],
    collections: Seq[String],
    crosshairTitle: String) extends VisorTimeLineChartSeries {
    // Constructor preconditions: nids, collections and crosshairTitle must be non-null, or
    // construction fails with an AssertionError; empty sequences are allowed and simply match
    // nothing.
    assert(nids != null)
    assert(collections != null)
    assert(crosshairTitle != null)

    /**
     * Builds the crosshair tip pair: the x value as a formatted time, and the title followed by y
     * rounded to a whole number, so 12.6 under "Queries:" reads "Queries: 13".
     */
    @impl def crosshair: (Double, Double) => (String, String) = (x, y) => {
        (VisorChartDefaults.formatTipTime(x.toLong), crosshairTitle + " " + y.round)
    }

    /**
     * Chooses which single execution-metric field a series plots; metrics calls it once per
     * matching collection.
     */
    protected def metric(m: VisorMongoExecutionMetrics): Double

    /**
     * Collects one value per collection across all chosen nodes, for example two nodes each
     * holding "db.c" give two values, and nodes or collections not listed are dropped; the result
     * is empty when nothing matches.
     */
    protected def metrics(mongos: Map[UUID, VisorMongo]) =
        mongos.filterKeys(nid ⇒ nids.contains(nid))
            .values
            .flatMap(_.metrics.databaseMetrics.flatMap(_.collectionMetrics))
            .filter(c => collections.contains(c.fullName))
            .map(m => metric(m.execMetrics))

    /**
     * Default aggregation adds the per-collection values, giving 0 for an empty input; time series
     * override it with min, average or max.
     */
    protected def value(values: Iterable[Double]): Double = values.sum
}

/**
 * Plots per-second rates from counters by differencing neighbouring samples of the mongos history
 * rather than showing raw totals.
 */
abstract class VisorMongoThroughputSeries(nids: Seq[UUID], collections: Seq[String], crosshairTitle: String)
    extends VisorMongoSeries(nids, collections, crosshairTitle) {
    /**
     * Calculates throughput.
     *
     * @param prev Tuple with previous timestamp and values.
     * @param curr Tuple with current timestamp and values.
     */
    private[this] def throughput(
        prev: (Long, Map[UUID, VisorMongo]),
        curr: (Long, Map[UUID, VisorMongo])): Double = {
        // Elapsed time between the two samples, in the units of the history timestamps.
        val timeDiff = curr._1 - prev._1

        val valuesPrev = metrics(prev._2)
        val valuesCurr = metrics(curr._2)

        // Change of the summed counter across the two samples, using the same node and collection
        // filter for both.
        val diff = value(valuesCurr) - value(valuesPrev)

        // Scales the change by 1000 over the time gap, so with millisecond timestamps the result
        // is per second: counts 500 then 800 at 10000 and 12000 give 300 * 1000 / 2000 = 150; a
        // zero or negative gap yields 0 instead of dividing by it.
        if (timeDiff > 0) diff * 1000 / timeDiff else 0.0
    }

    /**
     * Latest point places the model's last update time on x and the rate between the two newest
     * history samples on y.
     */
    @impl def latestPoint: Chartable = {
        val x = VisorGuiModel.cindy.lastUpdate
        val hist = VisorGuiModel.cindy.mongosHistory

        // The size check and the read of the last two entries happen under the history mutex, so
        // both see the same entries.
        hist.mutex.synchronized {
            // With fewer than two samples no rate can be formed, so the point is plotted at 0.
            if (hist.size > 1) {
                val lastMetrics = hist.takeRight(2)

                val y = throughput(lastMetrics.head, lastMetrics.last)

                new ChartPoint(x, y)
            }
            else
                new ChartPoint(x, 0)
        }
    }

    /**
     * Returns rate points for history samples whose timestamps lie in [min, max], both ends
     * inclusive; the assert rejects an inverted range.
     */
    @impl def rangePoints(min: Double, max: Double): IndexedSeq[Chartable] = {
        assert(max >= min)

        var seq: IndexedSeq[Chartable] = IndexedSeq.empty

        val allHist = VisorGuiModel.cindy.mongosHistory

        allHist.mutex.synchronized {
            // Filtering happens before pairing, so the first sample inside the range only serves
            // as the previous value and the sample just before min is never used.
            val hist = allHist filter (kv ⇒ kv._1 >= min && kv._1 <= max)

            if (hist.size > 1) {
                // n samples in range give n - 1 points, each placed at the later sample's
                // timestamp; zero or one sample gives an empty result.
                for (idx <- 1 until hist.length) {
                    val prev = hist(idx - 1)

                    val curr = hist(idx)

                    val y = throughput(prev, curr)

                    // The ascription widens ChartPoint to Chartable so the appended sequence keeps
                    // the declared element type.
                    seq = seq :+ (new ChartPoint(curr._1, y): Chartable)
                }
            }
        }

        seq
    }
}

/**
 * Queries chart series.
 */
class VisorMongoQueriesSeries(
    nids: Seq[UUID],
    collections: Seq[String],
    prefGroup: String,
    chartPrefName: String)
    extends VisorMongoThroughputSeries(nids, collections, "Queries:") {
    @impl val name = "Queries/sec."
    @impl val tooltip = "Queries Per Second"
    @impl val style: ChartStyle = VisorChartDefaults.MONGO_QUERIES_SERIES_STYLE

    /**
     * Preference key is group, chart name and series id joined by dots, for example
     * "g.c.queries.selected" for group "g" and chart "c".
     */
    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGroup, chartPrefName, "queries")

    /**
     * Reads the queries counter; throughput turns its growth between samples into queries per
     * second.
     */
    @impl protected def metric(m: VisorMongoExecutionMetrics): Double = m.queries
}

/**
 * Updates chart series.
 */
class VisorMongoUpdatesSeries(
    nids: Seq[UUID],
    collections: Seq[String],
    prefGroup: String,
    chartPrefName: String)
    extends VisorMongoThroughputSeries(nids, collections, "Updates:") {
    @impl val name = "Updates/sec."
    @impl val tooltip = "Updates Per Second"
    @impl val style:ChartStyle = VisorChartDefaults.MONGO_UPDATES_SERIES_STYLE

    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGroup, chartPrefName, "updates")

    @impl protected def metric(m: VisorMongoExecutionMetrics): Double = m.updates
}

/**
 * Inserts chart series.
 */
class VisorMongoInsertsSeries(
    nids: Seq[UUID],
    collections: Seq[String],
    prefGroup: String,
    chartPrefName: String)
    extends VisorMongoThroughputSeries(nids, collections, "Inserts:") {
    @impl val name = "Inserts/sec."
    @impl val tooltip = "Inserts Per Second"
    @impl val style:ChartStyle = VisorChartDefaults.MONGO_INSERTS_SERIES_STYLE

    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGroup, chartPrefName, "inserts")

    @impl protected def metric(m: VisorMongoExecutionMetrics): Double = m.inserts
}

/**
  * Removes chart series.
  */
class VisorMongoRemovesSeries(
    nids: Seq[UUID],
    collections: Seq[String],
    prefGroup: String,
    chartPrefName: String)
    extends VisorMongoThroughputSeries(nids, collections, "Removes:") {
    @impl val name = "Removes/sec."
    @impl val tooltip = "Removes Per Second"
    @impl val style:ChartStyle = VisorChartDefaults.MONGO_REMOVES_SERIES_STYLE

    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGroup, chartPrefName, "removes")

    @impl protected def metric(m: VisorMongoExecutionMetrics): Double = m.removes
}

/**
 * Plots a time statistic per sample directly, with no differencing; subclasses choose the
 * aggregation through value.
 */
abstract class VisorMongoTimeSeries(
    nids: Seq[UUID],
    collections: Seq[String],
    crosshairTitle: String)
    extends VisorMongoSeries(nids, collections, crosshairTitle) {
    /**
     * Overrides the crosshair so y is rounded and shown through VisorFormat.hmssSmartSpanPart with
     * argument 2 instead of as a plain number.
     */
    override def crosshair: (Double, Double) => (String, String) = (x, y) => {
        (VisorChartDefaults.formatTipTime(x.toLong), crosshairTitle + " " +
            VisorFormat.hmssSmartSpanPart(y.round, 2))
    }

    /**
     * Unlike rangePoints this reads the current mongos map, not the history; when no collection
     * matches, x falls back to 0 and y is the aggregate of an empty input.
     */
    @impl def latestPoint: Chartable = {
        val values = metrics(VisorGuiModel.cindy.mongos)

        val x = if (values.nonEmpty) VisorGuiModel.cindy.lastUpdate else 0

        val y = value(values)

        new ChartPoint(x, y)
    }

    @impl def rangePoints(min: Double, max: Double): IndexedSeq[Chartable] = {
        assert(max >= min)

        var seq: IndexedSeq[Chartable] = IndexedSeq.empty

        val hist = VisorGuiModel.cindy.mongosHistory

        hist.mutex.synchronized {
            // Each history sample with a timestamp in [min, max] yields exactly one point, so n
            // matching samples give n points.
            hist.filter { case (ts, _) => ts >= min && ts <= max }.foreach {case (ts, cjs) ⇒
                val y = value(metrics(cjs))

                seq = seq :+ (new ChartPoint(ts, y): Chartable)
            }
        }

        seq
    }
}

/**
 * Aggregates by the smallest value, 0 when nothing matches; for 3, 7 and 5 it gives 3.
 */
abstract class VisorMongoMinTimeSeries(nids: Seq[UUID], collections: Seq[String], crosshairTitle: String)
    extends VisorMongoTimeSeries(nids, collections, crosshairTitle) {
    override protected def value(values: Iterable[Double]): Double =
        if (values.nonEmpty) values.min else 0
}

/**
 * Aggregates by the arithmetic mean, 0 when nothing matches; for 2, 4 and 9 it gives 15 / 3 = 5.
 */
abstract class VisorMongoAvgTimeSeries(nids: Seq[UUID], collections: Seq[String], crosshairTitle: String)
    extends VisorMongoTimeSeries(nids, collections, crosshairTitle) {
    override protected def value(values: Iterable[Double]): Double =
        if (values.nonEmpty) values.sum / values.size else 0
}

/**
 * Aggregates by the largest value, 0 when nothing matches; for 3, 7 and 5 it gives 7.
 */
abstract class VisorMongoMaxTimeSeries(nids: Seq[UUID], collections: Seq[String], crosshairTitle: String)
    extends VisorMongoTimeSeries(nids, collections, crosshairTitle) {
    override protected def value(values: Iterable[Double]): Double =
        if (values.nonEmpty) values.max else 0
}

/**
 * Shows the smallest minQueryTime among the selected collections at each sample.
 */
class VisorMongoMinQueryTimeSeries(
    nids: Seq[UUID],
    collections: Seq[String],
    prefGroup: String,
    chartPrefName: String)
    extends VisorMongoMinTimeSeries(nids, collections, "Min Query Time:") {
    @impl val name = "Min Query Time"
    @impl val tooltip = "Min Query Time"
    @impl val style: ChartStyle = VisorChartDefaults.MONGO_MIN_QUERY_TIME_SERIES_STYLE

    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGroup, chartPrefName, "minQueryTime")

    @impl protected def metric(m: VisorMongoExecutionMetrics): Double = m.minQueryTime
}

/**
 * Shows the mean of avgQueryTime over the selected collections, one value per collection and not
 * weighted by query counts.
 */
class VisorMongoAvgQueryTimeSeries(
    nids: Seq[UUID],
    collections: Seq[String],
    prefGroup: String,
    chartPrefName: String)
    extends VisorMongoAvgTimeSeries(nids, collections, "Avg Query Time:") {
    @impl val name = "Average Query Time"
    @impl val tooltip = "Average Query Time"
    @impl val style: ChartStyle = VisorChartDefaults.MONGO_AVG_QUERY_TIME_SERIES_STYLE

    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGroup, chartPrefName, "avgQueryTime")

    @impl protected def metric(m: VisorMongoExecutionMetrics): Double = m.avgQueryTime
}

/**
 * Shows the largest maxQueryTime among the selected collections at each sample.
 */
class VisorMongoMaxQueryTimeSeries(
    nids: Seq[UUID],
    collections: Seq[String],
    prefGroup: String,
    chartPrefName: String)
    extends VisorMongoMaxTimeSeries(nids, collections, "Max Query Time:") {
    @impl val name = "Max Query Time"
    @impl val tooltip = "Max Query Time"
    @impl val style: ChartStyle = VisorChartDefaults.MONGO_MAX_READ_TIME_SERIES_STYLE

    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGroup, chartPrefName, "maxQueryTime")

    @impl protected def metric(m: VisorMongoExecutionMetrics): Double = m.maxQueryTime

    override protected def value(values: Iterable[Double]): Double =
        if (values.nonEmpty) values.max else 0
}

/**
 * Shows the smallest minUpdateTime among the selected collections at each sample.
 */
class VisorMongoMinUpdateTimeSeries(
    nids: Seq[UUID],
    collections: Seq[String],
    prefGroup: String,
    chartPrefName: String)
    extends VisorMongoMinTimeSeries(nids, collections, "Min Update Time:") {
    @impl val name = "Min Update Time"
    @impl val tooltip = "Min Update Time"
    @impl val style: ChartStyle = VisorChartDefaults.MONGO_MIN_UPDATE_TIME_SERIES_STYLE

    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGroup, chartPrefName, "minUpdateTime")

    @impl protected def metric(m: VisorMongoExecutionMetrics): Double = m.minUpdateTime
}

/**
 * Shows the unweighted mean of avgUpdateTime over the selected collections.
 */
class VisorMongoAvgUpdateTimeSeries(
    nids: Seq[UUID],
    collections: Seq[String],
    prefGroup: String,
    chartPrefName: String)
    extends VisorMongoAvgTimeSeries(nids, collections, "Avg Update Time:") {
    @impl val name = "Average Update Time"
    @impl val tooltip = "Average Update Time"
    @impl val style: ChartStyle = VisorChartDefaults.MONGO_AVG_UPDATE_TIME_SERIES_STYLE

    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGroup, chartPrefName, "avgUpdateTime")

    @impl protected def metric(m: VisorMongoExecutionMetrics): Double = m.avgUpdateTime
}

/**
 * Shows the largest maxUpdateTime among the selected collections at each sample.
 */
class VisorMongoMaxUpdateTimeSeries(
    nids: Seq[UUID],
    collections: Seq[String],
    prefGroup: String,
    chartPrefName: String)
    extends VisorMongoMaxTimeSeries(nids, collections, "Max Update Time:") {
    @impl val name = "Max Update Time"
    @impl val tooltip = "Max Update Time"
    @impl val style: ChartStyle = VisorChartDefaults.MONGO_MAX_UPDATE_TIME_SERIES_STYLE

    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGroup, chartPrefName, "maxUpdateTime")

    @impl protected def metric(m: VisorMongoExecutionMetrics): Double = m.maxUpdateTime
}

/**
 * Shows the smallest minInsertTime among the selected collections at each sample.
 */
class VisorMongoMinInsertTimeSeries(
    nids: Seq[UUID],
    collections: Seq[String],
    prefGroup: String,
    chartPrefName: String)
    extends VisorMongoMinTimeSeries(nids, collections, "Min Insert Time:") {
    @impl val name = "Min Insert Time"
    @impl val tooltip = "Min Insert Time"
    @impl val style: ChartStyle = VisorChartDefaults.MONGO_MIN_INSERT_TIME_SERIES_STYLE

    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGroup, chartPrefName, "minInsertTime")

    @impl protected def metric(m: VisorMongoExecutionMetrics): Double = m.minInsertTime
}

/**
 * Shows the unweighted mean of avgInsertTime over the selected collections.
 */
class VisorMongoAvgInsertTimeSeries(
    nids: Seq[UUID],
    collections: Seq[String],
    prefGroup: String,
    chartPrefName: String)
    extends VisorMongoAvgTimeSeries(nids, collections, "Avg Insert Time:") {
    @impl val name = "Average Insert Time"
    @impl val tooltip = "Average Insert Time"
    @impl val style: ChartStyle = VisorChartDefaults.MONGO_AVG_INSERT_TIME_SERIES_STYLE

    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGroup, chartPrefName, "avgInsertTime")

    @impl protected def metric(m: VisorMongoExecutionMetrics): Double = m.avgInsertTime
}

/**
 * Shows the largest maxInsertTime among the selected collections at each sample.
 */
class VisorMongoMaxInsertTimeSeries(
    nids: Seq[UUID],
    collections: Seq[String],
    prefGroup: String,
    chartPrefName: String)
    extends VisorMongoMaxTimeSeries(nids, collections, "Max Insert Time:") {
    @impl val name = "Max Insert Time"
    @impl val tooltip = "Max Insert Time"
    @impl val style: ChartStyle = VisorChartDefaults.MONGO_MAX_INSERT_TIME_SERIES_STYLE

    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGroup, chartPrefName, "maxInsertTime")

    @impl protected def metric(m: VisorMongoExecutionMetrics): Double = m.maxInsertTime
}

/**
 * Shows the smallest minRemoveTime among the selected collections at each sample.
 */
class VisorMongoMinRemoveTimeSeries(
    nids: Seq[UUID],
    collections: Seq[String],
    prefGroup: String,
    chartPrefName: String)
    extends VisorMongoMinTimeSeries(nids, collections, "Min Remove Time:") {
    @impl val name = "Min Remove Time"
    @impl val tooltip = "Min Remove Time"
    @impl val style: ChartStyle = VisorChartDefaults.MONGO_MIN_REMOVE_TIME_SERIES_STYLE

    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGroup, chartPrefName, "minRemoveTime")

    @impl protected def metric(m: VisorMongoExecutionMetrics): Double = m.minRemoveTime
}

/**
 * Shows the unweighted mean of avgRemoveTime over the selected collections.
 */
class VisorMongoAvgRemoveTimeSeries(
    nids: Seq[UUID],
    collections: Seq[String],
    prefGroup: String,
    chartPrefName: String)
    extends VisorMongoAvgTimeSeries(nids, collections, "Avg Remove Time:") {
    @impl val name = "Average Remove Time"
    @impl val tooltip = "Average Remove Time"
    @impl val style: ChartStyle = VisorChartDefaults.MONGO_AVG_REMOVE_TIME_SERIES_STYLE

    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGroup, chartPrefName, "avgRemoveTime")

    @impl protected def metric(m: VisorMongoExecutionMetrics): Double = m.avgRemoveTime
}

/**
 * Shows the largest maxRemoveTime among the selected collections at each sample.
 */
class VisorMongoMaxRemoveTimeSeries(
    nids: Seq[UUID],
    collections: Seq[String],
    prefGroup: String,
    chartPrefName: String)
    extends VisorMongoMaxTimeSeries(nids, collections, "Max Remove Time:") {
    @impl val name = "Max Remove Time"
    @impl val tooltip = "Max Remove Time"
    @impl val style: ChartStyle = VisorChartDefaults.MONGO_MAX_REMOVE_TIME_SERIES_STYLE

    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGroup, chartPrefName, "maxRemoveTime")

    @impl protected def metric(m: VisorMongoExecutionMetrics): Double = m.maxRemoveTime
}
