package org.renvano.visor.gui.charts.series

import com.jidesoft.chart.model.{ChartPoint, Chartable}
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.charts.VisorChartDefaults
import org.renvano.visor.gui.charts.timeline._
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.model.data.VisorNodeMetrics
import org.renvano.visor.gui.{VisorFormat, VisorGuiUtils}

import scala.collection.IndexedSeq
import scala.math._
import java.util.UUID

/**
 * Base class for different job metrics chart series.
 */
abstract class VisorJobMetricsSeries(
    nids: Seq[UUID],
    aggregate: VisorSeriesAggregate = VisorSeriesAggregate.AVG) extends VisorTimeLineChartSeries {
    assert(nids != null)

    /**
     * Extracts metric to display in this series
     *
     * @param nm Node metrics to take data from.
     * @return Metric value of the given node.
     */
    protected def metric(nm: VisorNodeMetrics): Double

    @impl def latestPoint: Chartable = {
        val last = VisorGuiModel.cindy.nodesLastMetrics

        var x = VisorGuiModel.cindy.lastUpdate
        var y = 0.0
        var cnt = 0

        nids foreach (nid => {
            for ((t, m) <- last; nm <- m.get(nid)) {
                x = max(x, t)
                y = aggregate.add(y, metric(nm))
                cnt += 1
            }
        })

        new ChartPoint(x, aggregate.avg(y, cnt))
    }

    @impl def rangePoints(min: Double, max: Double): IndexedSeq[Chartable] = {
        assert(max >= min)

        var seq = IndexedSeq.empty[Chartable]

        val hist = VisorGuiModel.cindy.nodesHistoryByTime

        hist.read(() => {
            hist.filter(kv => kv._1 >= min && kv._1 <= max).foreach(kv => {
                val x = kv._1
                var y = 0.0
                val mp = kv._2
                var cnt = 0

                for (nid <- nids if mp.contains(nid); nm <- mp.get(nid)) {
                    y = aggregate.add(y, metric(nm))
                    cnt += 1
                }

                seq = seq :+ new ChartPoint(x, aggregate.avg(y, cnt))
            })
        })

        seq
    }
}

/** Average active jobs per node series. */
class VisorJobActiveAverageCountSeries(
    nids: Seq[UUID],
    prefGrp: String,
    chartPrefName: String
) extends VisorJobMetricsSeries(nids) {
    @impl val name = "Avg Active"

    @impl val tooltip =
        VisorGuiUtils.xmlElementToString(
            <html>Average <b>Active Jobs</b><br/>For Selected or All Nodes</html>
        )

    @impl val style = VisorChartDefaults.JOB_ACTIVE_AVERAGE_COUNT_SERIES_STYLE

    @impl def crosshair: (Double, Double) => (String, String) = (x, y) => {
        (
            VisorChartDefaults.formatTipTime(x.toLong),
            s"Average {Active Jobs:b}: ${VisorFormat.number(y)}"
        )
    }

    @impl def selectedPrefName = s"$prefGrp.$chartPrefName.avgActive.selected"

    @impl override protected def metric(nm: VisorNodeMetrics): Double = nm.avgActiveJobs
}

/** Current active jobs series. */
class VisorJobActiveCurrentCountSeries(
    nids: Seq[UUID],
    prefGrp: String,
    chartPrefName: String
) extends VisorJobMetricsSeries(nids, VisorSeriesAggregate.SUM) {
    @impl val name = "Current Active"

    @impl val tooltip =
        VisorGuiUtils.xmlElementToString(
            <html>Current <b>Active Jobs</b><br/>For Selected or All Nodes</html>)

    @impl val style = VisorChartDefaults.JOB_ACTIVE_CURRENT_COUNT_SERIES_STYLE

    @impl def crosshair: (Double, Double) => (String, String) = (x, y) => {
        (
            VisorChartDefaults.formatTipTime(x.toLong),
            s"Current {Active Jobs:b}: ${y.round}"
        )
    }

    @impl def selectedPrefName = s"$prefGrp.$chartPrefName.curActive.selected"

    @impl override protected def metric(nm: VisorNodeMetrics): Double = nm.curActiveJobs
}

/** Maximum active jobs series. */
class VisorJobActiveMaxCountSeries(
    nids: Seq[UUID],
    prefGrp: String,
    chartPrefName: String
) extends VisorJobMetricsSeries(nids, VisorSeriesAggregate.SUM) {
    @impl val name = "Max Active"

    @impl val tooltip =
        VisorGuiUtils.xmlElementToString(
            <html>Maximum <b>Active Jobs</b><br/>For Selected or All Nodes</html>)

    @impl val style = VisorChartDefaults.JOB_ACTIVE_MAX_COUNT_SERIES_STYLE

    @impl def crosshair: (Double, Double) => (String, String) = (x, y) => {
        (
            VisorChartDefaults.formatTipTime(x.toLong),
            s"Maximum {Active Jobs:b}: ${y.round}"
        )
    }

    @impl def selectedPrefName = s"$prefGrp.$chartPrefName.maxActive.selected"

    @impl override protected def metric(nm: VisorNodeMetrics): Double = nm.maxActiveJobs
}

/** Average job execution time series. */
class VisorJobAverageExecutionTimeSeries(
    nids: Seq[UUID],
    prefGrp: String,
    chartPrefName: String
) extends VisorJobMetricsSeries(nids) {
    @impl val name = "Avg Exec {ms:sb}"

    @impl val tooltip =
        VisorGuiUtils.xmlElementToString(
            <html>Average <b>Job Execution Time</b><br/>For Selected or All Nodes</html>)

    @impl val style = VisorChartDefaults.JOB_AVERAGE_EXECUTION_TIME_SERIES_STYLE

    @impl def crosshair: (Double, Double) => (String, String) = (x, y) => {
        (
            VisorChartDefaults.formatTipTime(x.toLong),
            s"Average {Job Execution Time:b}: ${VisorFormat.hmssSmartSpanPart(y.round, 2)}"
        )
    }

    @impl def selectedPrefName = s"$prefGrp.$chartPrefName.avgExec.selected"

    @impl override protected def metric(nm: VisorNodeMetrics): Double = nm.avgJobExecuteTime
}

/** Average job wait time series. */
class VisorJobAverageWaitTimeSeries(
    nids: Seq[UUID],
    prefGrp: String,
    chartPrefName: String
) extends VisorJobMetricsSeries(nids) {
    @impl val name = "Avg Wait {ms:sb}"

    @impl val tooltip =
        VisorGuiUtils.xmlElementToString(
            <html>Average <b>Job Wait Time</b><br/>For Selected or All Nodes</html>)
    @impl val style = VisorChartDefaults.JOB_AVERAGE_WAIT_TIME_SERIES_STYLE

    @impl def crosshair: (Double, Double) => (String, String) = (x, y) => {
        (
            VisorChartDefaults.formatTipTime(x.toLong),
            s"Average {Job Wait Time:b}: ${VisorFormat.hmssSmartSpanPart(y.round, 2)}"
        )
    }

    @impl def selectedPrefName = s"$prefGrp.$chartPrefName.avgWait.selected"

    @impl override protected def metric(nm: VisorNodeMetrics): Double = nm.avgJobWaitTime
}

/** Current job execution time series. */
class VisorJobCurrentExecutionTimeSeries(
    nids: Seq[UUID],
    prefGrp: String,
    chartPrefName: String
) extends VisorJobMetricsSeries(nids, VisorSeriesAggregate.MAX) {
    @impl val name = "Current Exec {ms:sb}"

    @impl val tooltip =
        VisorGuiUtils.xmlElementToString(
            <html>Current <b>Job Execution Time</b><br/>For Selected or All Nodes</html>)

    @impl val style = VisorChartDefaults.JOB_CURRENT_EXECUTION_TIME_SERIES_STYLE

    @impl def crosshair: (Double, Double) => (String, String) = (x, y) => {
        (
            VisorChartDefaults.formatTipTime(x.toLong),
            s"Current {Job Execution Time:b}: ${VisorFormat.hmssSmartSpanPart(y.round, 2)}"
        )
    }

    @impl def selectedPrefName = s"$prefGrp.$chartPrefName.curExec.selected"

    @impl override protected def metric(nm: VisorNodeMetrics): Double = nm.curJobExecuteTime
}

/** Current job wait time series. */
class VisorJobCurrentWaitTimeSeries(
    nids: Seq[UUID],
    prefGrp: String,
    chartPrefName: String
) extends VisorJobMetricsSeries(nids, VisorSeriesAggregate.MAX) {
    @impl val name = "Current Wait {ms:sb}"

    @impl val tooltip =
        VisorGuiUtils.xmlElementToString(
            <html>Current <b>Job Wait Time</b><br/>For Selected or All Nodes</html>)

    @impl val style = VisorChartDefaults.JOB_CURRENT_WAIT_TIME_SERIES_STYLE

    @impl def crosshair: (Double, Double) => (String, String) = (x, y) => {
        (
            VisorChartDefaults.formatTipTime(x.toLong),
            s"Current {Job Wait Time:b}: ${VisorFormat.hmssSmartSpanPart(y.round, 2)}"
        )
    }

    @impl def selectedPrefName = s"$prefGrp.$chartPrefName.curWait.selected"

    @impl override protected def metric(nm: VisorNodeMetrics): Double = nm.curJobWaitTime
}

/** Maximum job execution time series. */
class VisorJobMaxExecutionTimeSeries(
    nids: Seq[UUID],
    prefGrp: String,
    chartPrefName: String
) extends VisorJobMetricsSeries(nids, VisorSeriesAggregate.MAX) {
    @impl val name = "Max Exec {ms:sb}"

    @impl val tooltip =
        VisorGuiUtils.xmlElementToString(
            <html>Average <b>Max Job Execution Time</b><br/>For Selected or All Nodes</html>)

    @impl val style = VisorChartDefaults.JOB_MAX_EXECUTION_TIME_SERIES_STYLE

    @impl def crosshair: (Double, Double) => (String, String) = (x, y) => {
        (
            VisorChartDefaults.formatTipTime(x.toLong),
            s"Average {Max Job Execution Time:b}: ${VisorFormat.hmssSmartSpanPart(y.round, 2)}"
        )
    }

    @impl def selectedPrefName = s"$prefGrp.$chartPrefName.maxExec.selected"

    @impl override protected def metric(nm: VisorNodeMetrics): Double = nm.maxJobExecuteTime
}

/** Maximum job wait time series. */
class VisorJobMaxWaitTimeSeries(
    nids: Seq[UUID],
    prefGrp: String,
    chartPrefName: String
) extends VisorJobMetricsSeries(nids, VisorSeriesAggregate.MAX) {
    @impl val name = "Max Wait {ms:sb}"

    @impl val tooltip =
        VisorGuiUtils.xmlElementToString(
            <html>Maximum <b>Job Wait Time</b><br/>For Selected or All Nodes</html>)

    @impl val style = VisorChartDefaults.JOB_MAX_WAIT_TIME_SERIES_STYLE

    @impl def crosshair: (Double, Double) => (String, String) = (x, y) => {
        (
            VisorChartDefaults.formatTipTime(x.toLong),
            s"Maximum {Job Wait Time:b}: ${VisorFormat.hmssSmartSpanPart(y.round, 2)}"
        )
    }

    @impl def selectedPrefName = s"$prefGrp.$chartPrefName.maxWait.selected"

    @impl override protected def metric(nm: VisorNodeMetrics): Double = nm.maxJobWaitTime
}

/** Average waiting jobs per node series. */
class VisorJobWaitingAverageCountSeries(
    nids: Seq[UUID],
    prefGrp: String,
    chartPrefName: String
) extends VisorJobMetricsSeries(nids) {
    @impl val name = "Avg Waiting"

    @impl val tooltip =
        VisorGuiUtils.xmlElementToString(
            <html>Average <b>Waiting Jobs</b><br/>For Selected or All Nodes</html>)

    @impl val style = VisorChartDefaults.JOB_WAITING_AVERAGE_COUNT_SERIES_STYLE

    @impl def crosshair: (Double, Double) => (String, String) = (x, y) => {
        (
            VisorChartDefaults.formatTipTime(x.toLong),
            s"Average {Waiting Jobs:b}: ${VisorFormat.number(y)}"
        )
    }

    @impl def selectedPrefName = s"$prefGrp.$chartPrefName.avgWaiting.selected"

    @impl override protected def metric(nm: VisorNodeMetrics): Double = nm.avgWaitingJobs
}

/** Current waiting jobs series. */
class VisorJobWaitingCurrentCountSeries(
    nids: Seq[UUID],
    prefGrp: String,
    chartPrefName: String
) extends VisorJobMetricsSeries(nids, VisorSeriesAggregate.SUM) {
    @impl val name = "Current Waiting"

    @impl val tooltip =
        VisorGuiUtils.xmlElementToString(
            <html>Current <b>Waiting Jobs</b><br/>For Selected or All Nodes</html>)

    @impl val style = VisorChartDefaults.JOB_WAITING_CURRENT_COUNT_SERIES_STYLE

    @impl def crosshair: (Double, Double) => (String, String) = (x, y) => {
        (
            VisorChartDefaults.formatTipTime(x.toLong),
            s"Current {Waiting Jobs:b}: ${y.round}"
        )
    }

    @impl def selectedPrefName = s"$prefGrp.$chartPrefName.curWaiting.selected"

    @impl override protected def metric(nm: VisorNodeMetrics): Double = nm.curWaitingJobs
}

/** Maximum waiting jobs series. */
class VisorJobWaitingMaxCountSeries(
    nids: Seq[UUID],
    prefGrp: String,
    chartPrefName: String
) extends VisorJobMetricsSeries(nids, VisorSeriesAggregate.SUM) {
    @impl val name = "Max Waiting"

    @impl val tooltip =
        VisorGuiUtils.xmlElementToString(
            <html>Maximum <b>Waiting Jobs</b><br/>For Selected or All Nodes</html>)

    @impl val style = VisorChartDefaults.JOB_WAITING_MAX_COUNT_SERIES_STYLE

    @impl def crosshair: (Double, Double) => (String, String) = (x, y) => {
        (
            VisorChartDefaults.formatTipTime(x.toLong),
            s"Maximum {Waiting Jobs:b}: ${y.round}"
        )
    }

    @impl def selectedPrefName = s"$prefGrp.$chartPrefName.maxWaiting.selected"

    @impl override protected def metric(nm: VisorNodeMetrics): Double = nm.maxWaitingJobs
}
