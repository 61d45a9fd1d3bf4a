package org.renvano.visor.gui.charts.series

import org.renvano.grid.util.scala.impl
import org.renvano.visor.charts.VisorFastTimeSeries
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.VisorFormat
import org.renvano.grid.kernal.visor.gui.dto.{VisorStreamer, VisorStreamerMetrics}
import org.renvano.visor.gui.charts.VisorChartDefaults

import com.jidesoft.chart.model.{Chartable, ChartPoint}
import java.util.UUID
import collection.JavaConversions._
import collection.mutable.ArrayBuffer

/**
 * ==Overview==
 * Contains Visor streamers series for Swing charts.
 */
object VisorStreamersSeries {
    /** Streamers chart prefix. */
    val streamersChartPref = "charts.streamers"
}

/**
 * Abstract streamer series.
 *
 * @param nids Nodes IDs to displays streamers metrics for.
 * @param streamers Streamers names to displays metrics for.
 */
abstract class VisorStreamersSeries(
    protected val nids: Seq[UUID],
    protected val streamers: Seq[String]
) extends VisorFastTimeSeries {
    /**
     * Gets streamers metrics for this series or for the whole grid.
     */
    def metrics: Iterable[VisorStreamerMetrics] = VisorGuiModel.cindy.streamers.filterKeys(nids.contains)
        .values.flatten.filter(s => streamers.isEmpty || streamers.contains(s.name)).map(_.metrics())

    /**
     * Gets streamers metrics from given timeline data frame for this series or for the whole timeline.
     *
     * @param timeLineFrame Streamers timeline data frame.
     */
    def streamersMetrics(timeLineFrame: Map[UUID, Seq[VisorStreamer]] = null): Map[String, Iterable[VisorStreamerMetrics]] = {
        val tlFrame =
            if (timeLineFrame ne null)
                timeLineFrame.filterKeys(nids.contains)
            else
                VisorGuiModel.cindy.streamers.filterKeys(nids.contains)

        tlFrame.values.flatten.filter(s => streamers.isEmpty || streamers.contains(s.name)).groupBy(_.name).mapValues {
            _.map(_.metrics())
        }
    }
}

/**
 * Streamers average pipeline execution time series.
 *
 * @param nids Nodes IDs to displays streamers metrics for.
 * @param streamers Streamers names to displays metrics for.
 * @param prefGrp Preferences group for this series.
 * @param chartPrefName Chart name for preferences.
 */
class VisorStreamersAvgPipelineExecutionTimeSeries(
    nids: Seq[UUID],
    streamers: Seq[String],
    prefGrp: String,
    chartPrefName: String
)
    extends VisorStreamersSeries(nids, streamers) {
    @impl val name = "Avg Pipeline Exec {ms:sb}"
    @impl val tooltip =
        <html>
            Average <b>Pipeline Execution Time</b><br/>
            For Selected Or All Nodes
        </html>
    @impl val style = VisorChartDefaults.STREAMERS_AVG_PIPELINE_EXECUTION_TIME_SERIES_STYLE
    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGrp, chartPrefName, "avgExec")

    @impl def crosshair: (Double, Double) => (String, String) = (x, y) => {
        (VisorChartDefaults.formatTipTime(x.toLong), "Average {Pipeline Execution Time:b}: " + VisorFormat.hmssSmartSpanPart(y.round, 2))
    }

    @impl def latestPoint: Chartable = {
        val vals = metrics.map(_.pipelineAvgExecutionTime)
        val (x, y) = if (vals.nonEmpty) (VisorGuiModel.cindy.lastUpdate, vals.sum / vals.size) else (0L, 0L)

        new ChartPoint(x, y)
    }

    @impl def rangePoints(min: Double, max: Double) = {
        assert(max >= min)

        val hist = VisorGuiModel.cindy.streamersHistory

        val buf = new ArrayBuffer[Chartable](hist.size)

        for ((ts, tlFrame) <- hist if ts >= min && ts <= max) {
            val vals = tlFrame.filterKeys(nids.contains).values.flatten
                .filter(s => streamers.isEmpty || streamers.contains(s.name)).map(_.metrics.pipelineAvgExecutionTime)

            buf += new ChartPoint(ts, if (vals.nonEmpty) vals.sum / vals.size else 0L)
        }

        buf
    }
}

/**
 * Streamers max pipeline execution time series.
 *
 * @param nids Nodes IDs to displays streamers metrics for.
 * @param streamers Streamers names to displays metrics for.
 * @param prefGrp Preferences group for this series.
 * @param chartPrefName Chart name for preferences.
 */
class VisorStreamersMaxPipelineExecutionTimeSeries(
    nids: Seq[UUID],
    streamers: Seq[String],
    prefGrp: String,
    chartPrefName: String
)
    extends VisorStreamersSeries(nids, streamers) {
    @impl val name = "Max Pipeline Exec {ms:sb}"
    @impl val tooltip =
        <html>
            Maximum <b>Pipeline Execution Time</b><br/>
            For Selected Or All Nodes
        </html>
    @impl val style = VisorChartDefaults.STREAMERS_MAX_PIPELINE_EXECUTION_TIME_SERIES_STYLE
    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGrp, chartPrefName, "maxExec")

    @impl def crosshair: (Double, Double) => (String, String) = (x, y) => {
        (VisorChartDefaults.formatTipTime(x.toLong), "Max {Pipeline Execution Time:b}: " + VisorFormat.hmssSmartSpanPart(y.round, 2))
    }

    @impl def latestPoint: Chartable = {
        val vals = streamersMetrics().mapValues(v => average(v.map(_.pipelineMaxExecutionTime))).values
        val (x, y) = if (vals.nonEmpty) (VisorGuiModel.cindy.lastUpdate, vals.max) else (0L, 0L)

        new ChartPoint(x, y)
    }

    @impl def rangePoints(min: Double, max: Double) = {
        assert(max >= min)

        val hist = VisorGuiModel.cindy.streamersHistory

        val buf = new ArrayBuffer[Chartable](hist.size)

        for ((ts, tlFrame) <- hist if ts >= min && ts <= max) {
            val vals = streamersMetrics(tlFrame).mapValues(v => average(v.map(_.pipelineMaxExecutionTime))).values

            buf += new ChartPoint(ts, if (vals.nonEmpty) vals.max else 0L)
        }

        buf
    }
}

/**
 * Streamers min pipeline execution time series.
 *
 * @param nids Nodes IDs to displays streamers metrics for.
 * @param streamers Streamers names to displays metrics for.
 * @param prefGrp Preferences group for this series.
 * @param chartPrefName Chart name for preferences.
 */
class VisorStreamersMinPipelineExecutionTimeSeries(
    nids: Seq[UUID],
    streamers: Seq[String],
    prefGrp: String,
    chartPrefName: String
)
    extends VisorStreamersSeries(nids, streamers) {
    @impl val name = "Min Pipeline Exec {ms:sb}"
    @impl val tooltip =
        <html>
            Minimum <b>Pipeline Execution Time</b><br/>
            For Selected Or All Nodes
        </html>
    @impl val style = VisorChartDefaults.STREAMERS_MIN_PIPELINE_EXECUTION_TIME_SERIES_STYLE
    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGrp, chartPrefName, "minExec")

    @impl def crosshair: (Double, Double) => (String, String) = (x, y) => {
        (VisorChartDefaults.formatTipTime(x.toLong), "Minimum {Pipeline Execution Time:b}: " + VisorFormat.hmssSmartSpanPart(y.round, 2))
    }

    /**
     * Gets streamers metrics for this series or for the whole grid.
     */
    override def metrics: Iterable[VisorStreamerMetrics] = VisorGuiModel.cindy.streamers.filterKeys(nids.contains)
        .values.flatten.filter(s => streamers.isEmpty || streamers.contains(s.name)).map(_.metrics())

    @impl def latestPoint: Chartable = {
        val vals = streamersMetrics().mapValues(v => average(v.map(_.pipelineMinExecutionTime))).values
        val (x, y) = if (vals.nonEmpty) (VisorGuiModel.cindy.lastUpdate, vals.min) else (0L, 0L)

        new ChartPoint(x, y)
    }

    @impl def rangePoints(min: Double, max: Double) = {
        assert(max >= min)

        val hist = VisorGuiModel.cindy.streamersHistory

        val buf = new ArrayBuffer[Chartable](hist.size)

        for ((ts, tlFrame) <- hist if ts >= min && ts <= max) {
            val vals = streamersMetrics(tlFrame).mapValues(v => average(v.map(_.pipelineMinExecutionTime))).values

            buf += new ChartPoint(ts, if (vals.nonEmpty) vals.min else 0L)
        }

        buf
    }
}

/**
 * Streamers average query execution time series.
 *
 * @param nids Nodes IDs to displays streamers metrics for.
 * @param streamers Streamers names to displays metrics for.
 * @param prefGrp Preferences group for this series.
 * @param chartPrefName Chart name for preferences.
 */
class VisorStreamersAvgQueryExecutionTimeSeries(
    nids: Seq[UUID],
    streamers: Seq[String],
    prefGrp: String,
    chartPrefName: String
)
    extends VisorStreamersSeries(nids, streamers) {
    @impl val name = "Avg Query Exec {ms:sb}"
    @impl val tooltip =
        <html>
            Average <b>Query Execution Time</b><br/>
            For Selected Or All Nodes
        </html>
    @impl val style = VisorChartDefaults.STREAMERS_AVG_QRY_EXECUTION_TIME_SERIES_STYLE
    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGrp, chartPrefName, "avgQueryExec")

    @impl def crosshair: (Double, Double) => (String, String) = (x, y) => {
        (VisorChartDefaults.formatTipTime(x.toLong), "Average {Query Execution Time:b}: " + VisorFormat.hmssSmartSpanPart(y.round, 2))
    }

    @impl def latestPoint: Chartable = {
        val vals = metrics.map(_.queryAvgExecutionTime)
        val (x, y) = if (vals.nonEmpty) (VisorGuiModel.cindy.lastUpdate, vals.sum / vals.size) else (0L, 0L)

        new ChartPoint(x, y)
    }

    @impl def rangePoints(min: Double, max: Double) = {
        assert(max >= min)

        val hist = VisorGuiModel.cindy.streamersHistory

        val buf = new ArrayBuffer[Chartable](hist.size)

        for ((ts, tlFrame) <- hist if ts >= min && ts <= max) {
            val vals = tlFrame.filterKeys(nids.contains).values.flatten
                .filter(s => streamers.isEmpty || streamers.contains(s.name)).map(_.metrics.queryAvgExecutionTime)

            buf += new ChartPoint(ts, if (vals.nonEmpty) vals.sum / vals.size else 0L)
        }

        buf
    }
}

/**
 * Streamers max query execution time series.
 *
 * @param nids Nodes IDs to displays streamers metrics for.
 * @param streamers Streamers names to displays metrics for.
 * @param prefGrp Preferences group for this series.
 * @param chartPrefName Chart name for preferences.
 */
class VisorStreamersMaxQueryExecutionTimeSeries(
    nids: Seq[UUID],
    streamers: Seq[String],
    prefGrp: String,
    chartPrefName: String
)
    extends VisorStreamersSeries(nids, streamers) {
    @impl val name = "Max Query Exec {ms:sb}"
    @impl val tooltip =
        <html>
            Maximum <b>Query Execution Time</b><br/>
            For Selected Or All Nodes
        </html>
    @impl val style = VisorChartDefaults.STREAMERS_MAX_QRY_EXECUTION_TIME_SERIES_STYLE
    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGrp, chartPrefName, "maxQueryExec")

    @impl def crosshair: (Double, Double) => (String, String) = (x, y) => {
        (VisorChartDefaults.formatTipTime(x.toLong), "Max {Query Execution Time:b}: " + VisorFormat.hmssSmartSpanPart(y.round, 2))
    }

    @impl def latestPoint: Chartable = {
        val vals = streamersMetrics().mapValues(v => average(v.map(_.queryMaxExecutionTime))).values
        val (x, y) = if (vals.nonEmpty) (VisorGuiModel.cindy.lastUpdate, vals.max) else (0L, 0L)

        new ChartPoint(x, y)
    }

    @impl def rangePoints(min: Double, max: Double) = {
        assert(max >= min)

        val hist = VisorGuiModel.cindy.streamersHistory

        val buf = new ArrayBuffer[Chartable](hist.size)

        for ((ts, tlFrame) <- hist if ts >= min && ts <= max) {
            val vals = streamersMetrics(tlFrame).mapValues(v => average(v.map(_.queryMaxExecutionTime))).values

            buf += new ChartPoint(ts, if (vals.nonEmpty) vals.max else 0L)
        }

        buf
    }
}

/**
 * Streamers min query execution time series.
 *
 * @param nids Nodes IDs to displays streamers metrics for.
 * @param streamers Streamers names to displays metrics for.
 * @param prefGrp Preferences group for this series.
 * @param chartPrefName Chart name for preferences.
 */
class VisorStreamersMinQueryExecutionTimeSeries(
    nids: Seq[UUID],
    streamers: Seq[String],
    prefGrp: String,
    chartPrefName: String
)
    extends VisorStreamersSeries(nids, streamers) {
    @impl val name = "Min Query Exec {ms:sb}"
    @impl val tooltip =
        <html>
            Minimum <b>Query Execution Time</b><br/>
            For Selected Or All Nodes
        </html>
    @impl val style = VisorChartDefaults.STREAMERS_MIN_QRY_EXECUTION_TIME_SERIES_STYLE
    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGrp, chartPrefName, "minQueryExec")

    @impl def crosshair: (Double, Double) => (String, String) = (x, y) => {
        (VisorChartDefaults.formatTipTime(x.toLong), "Minimum {Query Execution Time:b}: " + VisorFormat.hmssSmartSpanPart(y.round, 2))
    }

    /**
     * Gets streamers metrics for this series or for the whole grid.
     */
    override def metrics: Iterable[VisorStreamerMetrics] = VisorGuiModel.cindy.streamers.filterKeys(nids.contains)
        .values.flatten.filter(s => streamers.isEmpty || streamers.contains(s.name)).map(_.metrics())

    @impl def latestPoint: Chartable = {
        val vals = streamersMetrics().mapValues(v => average(v.map(_.queryMinExecutionTime))).values
        val (x, y) = if (vals.nonEmpty) (VisorGuiModel.cindy.lastUpdate, vals.min) else (0L, 0L)

        new ChartPoint(x, y)
    }

    @impl def rangePoints(min: Double, max: Double) = {
        assert(max >= min)

        val hist = VisorGuiModel.cindy.streamersHistory

        val buf = new ArrayBuffer[Chartable](hist.size)

        for ((ts, tlFrame) <- hist if ts >= min && ts <= max) {
            val vals = streamersMetrics(tlFrame).mapValues(v => average(v.map(_.queryMinExecutionTime))).values

            buf += new ChartPoint(ts, if (vals.nonEmpty) vals.min else 0L)
        }

        buf
    }
}

/**
 * Streamers current active execution count series.
 *
 * @param nids Nodes IDs to displays streamers metrics for.
 * @param streamers Streamers names to displays metrics for.
 * @param prefGrp Preferences group for this series.
 * @param chartPrefName Chart name for preferences.
 */
class VisorStreamersActiveCurrentCountSeries(
    nids: Seq[UUID],
    streamers: Seq[String],
    prefGrp: String,
    chartPrefName: String
)
    extends VisorStreamersSeries(nids, streamers) {
    @impl val name = "Current Active"
    @impl val tooltip =
        <html>
            Current <b>Active Executions</b><br/>
            For Selected Or All Nodes
        </html>
    @impl val style = VisorChartDefaults.STREAMERS_ACTIVE_CURR_CNT_SERIES_STYLE
    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGrp, chartPrefName, "curActive")

    @impl def crosshair: (Double, Double) => (String, String) = (x, y) => {
        (VisorChartDefaults.formatTipTime(x.toLong), "Current {Active Executions:b}: " + y.round)
    }

    @impl def latestPoint: Chartable = {
        val vals = metrics.map(_.active)
        val (x, y) = if (vals.nonEmpty) (VisorGuiModel.cindy.lastUpdate, vals.sum) else (0L, 0)

        new ChartPoint(x, y)
    }

    @impl def rangePoints(min: Double, max: Double) = {
        assert(max >= min)

        val hist = VisorGuiModel.cindy.streamersHistory

        val buf = new ArrayBuffer[Chartable](hist.size)

        for ((ts, tlFrame) <- hist if ts >= min && ts <= max) {
            val vals = tlFrame.filterKeys(nids.contains).values.flatten
                .filter(s => streamers.isEmpty || streamers.contains(s.name)).map(_.metrics.active)

            buf += new ChartPoint(ts, if (vals.nonEmpty) vals.sum else 0)
        }

        buf
    }
}

/**
 * Streamers throughput series.
 *
 * @param nids Nodes IDs to displays streamers metrics for.
 * @param streamers Streamers names to displays metrics for.
 * @param prefGrp Preferences group for this series.
 * @param chartPrefName Chart name for preferences.
 */
class VisorStreamersThroughputSeries(
    nids: Seq[UUID],
    streamers: Seq[String],
    prefGrp: String,
    chartPrefName: String
)
    extends VisorStreamersSeries(nids, streamers) {
    @impl val name = "Executions {per sec:sb}"
    @impl val tooltip =
        <html>
            Current <b>Stages Execution Throughput</b><br/>
            For Selected Or All Nodes
        </html>
    @impl val style = VisorChartDefaults.STREAMERS_THROUGHPUT_SERIES_STYLE
    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGrp, chartPrefName, "executions")

    @impl def crosshair: (Double, Double) => (String, String) = (x, y) => {
        (VisorChartDefaults.formatTipTime(x.toLong), "Cur {Stages Execution Throughput:b}: " + y.round + " Per Sec")
    }

    @impl def latestPoint: Chartable = {
        val vals =
            VisorGuiModel.cindy.streamers.filterKeys(nids.contains).values.flatten
                .filter(s => streamers.isEmpty || streamers.contains(s.name)).map(_.stages()).flatten
                .map(s => if (s.throughput() > 0) s.throughput() else 0L)

        val (x, y) = if (vals.nonEmpty) (VisorGuiModel.cindy.lastUpdate, vals.sum) else (0L, 0L)

        new ChartPoint(x, y)
    }

    @impl def rangePoints(min: Double, max: Double) = {
        assert(max >= min)

        val hist = VisorGuiModel.cindy.streamersHistory

        val buf = new ArrayBuffer[Chartable](hist.size)

        for ((ts, tlFrame) <- hist if ts >= min && ts <= max) {
            val v =
                tlFrame.filterKeys(nids.contains).values.flatten
                    .filter(s => streamers.isEmpty || streamers.contains(s.name))
                    .map(_.stages()).flatten.map(s => if (s.throughput() > 0) s.throughput() else 0L).sum

            buf += new ChartPoint(ts, v)
        }

        buf
    }
}

/**
 * Streamers max waiting execution count series.
 *
 * @param nids Nodes IDs to displays streamers metrics for.
 * @param streamers Streamers names to displays metrics for.
 * @param prefGrp Preferences group for this series.
 * @param chartPrefName Chart name for preferences.
 */
class VisorStreamersWaitingMaxCountSeries (
    nids: Seq[UUID],
    streamers: Seq[String],
    prefGrp: String,
    chartPrefName: String
)
    extends VisorStreamersSeries(nids, streamers) {
    @impl val name = "Maximum Waiting"
    @impl val tooltip =
        <html>
            Maximum <b>Waiting Executions</b><br/>
            For Selected Or All Nodes
        </html>
    @impl val style = VisorChartDefaults.STREAMERS_WAITING_MAX_CNT_SERIES_STYLE
    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGrp, chartPrefName, "maxWaiting")

    @impl def crosshair: (Double, Double) => (String, String) = (x, y) => {
        (VisorChartDefaults.formatTipTime(x.toLong), "Maximum {Waiting Executions:b}: " + y.round)
    }

    @impl def latestPoint: Chartable = {
        var x = 0L
        var y = 0L

        val hist = VisorGuiModel.cindy.streamersHistory

        for ((_, tlFrame) <- hist) {
            val vals = tlFrame.filterKeys(nids.contains).values.flatten
                .filter(s => streamers.isEmpty || streamers.contains(s.name)).map(_.metrics.waiting)

            val waiting = if (vals.nonEmpty) vals.sum else 0

            x = math.max(x, VisorGuiModel.cindy.lastUpdate)
            y = math.max(y, waiting)
        }

        new ChartPoint(x, y)
    }

    @impl def rangePoints(min: Double, max: Double) = {
        assert(max >= min)

        var maxWaiting = 0

        val hist = VisorGuiModel.cindy.streamersHistory

        val buf = new ArrayBuffer[Chartable](hist.size)

        for ((ts, tlFrame) <- hist) {
            val vals = tlFrame.filterKeys(nids.contains).values.flatten
                .filter(s => streamers.isEmpty || streamers.contains(s.name)).map(_.metrics.waiting)

            val waiting = if (vals.nonEmpty) vals.sum else 0

            maxWaiting = math.max(maxWaiting, waiting)

            if (ts >= min && ts <= max)
                buf += new ChartPoint(ts, maxWaiting)
        }

        buf
    }
}

/**
 * Streamers load (percentage of maximum active jobs) series.
 *
 * @param nids Nodes IDs to displays streamers metrics for.
 * @param streamers Streamers names to displays metrics for.
 * @param prefGrp Preferences group for this series.
 * @param chartPrefName Chart name for preferences.
 */
class VisorStreamersLoadSeries(
    nids: Seq[UUID],
    streamers: Seq[String],
    prefGrp: String,
    chartPrefName: String
)
    extends VisorStreamersSeries(nids, streamers) {
    @impl val name = "Load {%:sb}"
    @impl val tooltip =
        <html>
            Current <b>Streamer Load</b><br/>
            For Selected Or All Nodes
        </html>
    @impl val style = VisorChartDefaults.STREAMERS_LOAD_SERIES_STYLE
    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGrp, chartPrefName, "load")

    @impl def crosshair: (Double, Double) => (String, String) = (x, y) => {
        (VisorChartDefaults.formatTipTime(x.toLong), "Current {Streamer Load:b}: " + y.round + '%')
    }

    @impl def latestPoint: Chartable = {
        var x = 0L
        var totalActive = 0L
        var totalCap = 0L

        for (
            ms <- VisorGuiModel.cindy.streamers.filterKeys(nids.contains).values.flatten
                .filter(s => streamers.isEmpty || streamers.contains(s.name)).map(_.metrics)
        ) {
            x = math.max(x, VisorGuiModel.cindy.lastUpdate)

            totalActive += ms.active

            totalCap = if (ms.capacity != -1 && totalCap != -1) totalCap + ms.capacity else -1L
        }

        new ChartPoint(x, if (totalCap > 0) totalActive.toDouble / totalCap * 100 else 0d)
    }

    @impl def rangePoints(min: Double, max: Double) = {
        assert(max >= min)

        val hist = VisorGuiModel.cindy.streamersHistory

        val buf = new ArrayBuffer[Chartable](hist.size)

        for ((ts, tlFrame) <- hist if ts >= min && ts <= max) {
            var totalActive = 0

            var totalCap = 0

            for (
                ms <- tlFrame.filterKeys(nids.contains).values.flatten
                    .filter(s => streamers.isEmpty || streamers.contains(s.name)).map(_.metrics)
            ) {
                totalActive += ms.active

                totalCap = if (ms.capacity != -1 && totalCap != -1) totalCap + ms.capacity else -1
            }

            buf += new ChartPoint(ts, if (totalCap > 0) totalActive.toDouble / totalCap * 100 else 0d)
        }

        buf
    }
}
