package org.renvano.visor.gui.charts.series

import java.util.UUID
import com.jidesoft.chart.model.{ChartPoint, Chartable}
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.charts.VisorChartDefaults._
import org.renvano.visor.gui.charts.VisorChartDefaults
import org.renvano.visor.gui.charts.timeline.VisorTimeLineChartSeries
import org.renvano.visor.gui.model.data.VisorNodeMetrics
import org.renvano.visor.gui.VisorFormat
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.grid.util.scala.impl
import scala.math._

/**
 * Job count series.
 *
 * @param nids Node IDs.
 */
abstract class VisorJobMetricsSeries(nids: Seq[UUID]) extends VisorTimeLineChartSeries {
    assert(nids != null)

    /**
     * Gets metric value from given metrics object.
     *
     * @param nm Node metrics.
     */
    protected def metric(nm: VisorNodeMetrics): Double

    @impl def latestPoint: Chartable = {
        val last = VisorGuiModel.cindy.nodesLastMetrics

        var x: Long = 0L
        var y: Double = 0.0
        var cnt: Int = 0

        for (
            nid <- nids;
            (t, m) <- last;
            nm <- m.get(nid)
        ) {
            x = max(x, t)
            y += metric(nm)
            cnt += 1
        }

        new ChartPoint(x, if (cnt > 0) y / cnt else 0.0)
    }

    @impl def rangePoints(min: Double, max: Double): IndexedSeq[Chartable] = {
        assert(max >= min)

        var seq = IndexedSeq.empty[ChartPoint]

        val hist = VisorGuiModel.cindy.nodesHistoryByTime

        hist.mutex.synchronized {
            hist.filter(kv => kv._1 >= min && kv._1 <= max).foreach(kv => {
                val x = kv._1
                var y: Double = 0.0
                val metrics = kv._2
                var cnt: Int = 0

                for (nid <- nids if metrics.contains(nid); nm <- metrics.get(nid)) {
                    y += metric(nm)
                    cnt += 1
                }

                seq :+= new ChartPoint(x, if (cnt > 0) y / cnt else 0.0)
            })
        }

        seq
    }
}

/**
 * 
 * @param nids Node IDs.
 */
class VisorJobActiveAverageCountSeries(
    nids: Seq[UUID],
    prefGroup: String,
    chartPrefName: String
) extends VisorJobMetricsSeries(nids) {
    @impl val name = "Avg Active"
    @impl val tooltip = xmlElementToString(<html>Average <b>Active Jobs</b><br/>For Selected or All Nodes</html>)
    @impl val style = VisorChartDefaults.JOB_ACTIVE_AVERAGE_COUNT_SERIES_STYLE
    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGroup, chartPrefName, "avgActive")

    @impl def crosshair = (x: Double, y: Double) =>
        (VisorChartDefaults.formatTipTime(x.toLong), s"Average active: ${y.round}")

    @impl override protected def metric(nm: VisorNodeMetrics) = nm.avgActiveJobs
}

/**
  *
  * @param nids Node IDs.
  */
class VisorJobActiveCurrentCountSeries(
    nids: Seq[UUID],
    prefGroup: String,
    chartPrefName: String
) extends VisorJobMetricsSeries(nids) {
    @impl val name = "Current Active"
    @impl val tooltip = xmlElementToString(<html>Current <b>Active Jobs</b><br/>For Selected or All Nodes</html>)
    @impl val style = VisorChartDefaults.JOB_ACTIVE_CURRENT_COUNT_SERIES_STYLE
    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGroup, chartPrefName, "curActive")

    @impl def crosshair = (x: Double, y: Double) =>
        (VisorChartDefaults.formatTipTime(x.toLong), s"Current active: ${y.round}")

    @impl override protected def metric(nm: VisorNodeMetrics): Double = nm.curActiveJobs
}

/**
 *
 * @param nids Node IDs.
 */
class VisorJobActiveMaxCountSeries(
    nids: Seq[UUID],
    prefGroup: String,
    chartPrefName: String
) extends VisorJobMetricsSeries(nids) {
    @impl val name = "Max Active"
    @impl val tooltip = xmlElementToString(<html>Max <b>Active Jobs</b><br/>For Selected or All Nodes</html>)
    @impl val style = VisorChartDefaults.JOB_ACTIVE_MAX_COUNT_SERIES_STYLE
    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGroup, chartPrefName, "maxActive")

    @impl def crosshair = (x: Double, y: Double) =>
        (VisorChartDefaults.formatTipTime(x.toLong), s"Max active: ${y.round}")

    @impl override protected def metric(nm: VisorNodeMetrics): Double = nm.maxActiveJobs
}

/**
 *
 * @param nids Node IDs.
 */
class VisorJobAverageExecutionTimeSeries(
    nids: Seq[UUID],
    prefGroup: String,
    chartPrefName: String
) extends VisorJobMetricsSeries(nids) {
    @impl val name = "Avg Exec {ms:sb}"
    @impl val tooltip = xmlElementToString(
        <html>Average <b>Job Execution Time</b><br/>For Selected or All Nodes</html>)
    @impl val style = VisorChartDefaults.JOB_AVERAGE_EXECUTION_TIME_SERIES_STYLE
    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGroup, chartPrefName, "avgExec")

    @impl def crosshair = (x: Double, y: Double) =>
        (VisorChartDefaults.formatTipTime(x.toLong), s"Avg exec: ${VisorFormat.hmssSmartSpanPart(y.round, 2)}")

    @impl override protected def metric(nm: VisorNodeMetrics) = nm.avgJobExecuteTime
}

/**
 *
 * @param nids Node IDs.
 */
class VisorJobAverageWaitTimeSeries(
    nids: Seq[UUID],
    prefGroup: String,
    chartPrefName: String
) extends VisorJobMetricsSeries(nids) {
    @impl val name = "Avg Wait {ms:sb}"
    @impl val tooltip = xmlElementToString(
        <html>Average <b>Job Wait Time</b><br/>For Selected or All Nodes</html>)
    @impl val style = VisorChartDefaults.JOB_AVERAGE_WAIT_TIME_SERIES_STYLE
    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGroup, chartPrefName, "avgWait")

    @impl def crosshair = (x: Double, y: Double) =>
        (formatTipTime(x.toLong), s"Avg wait: ${VisorFormat.hmssSmartSpanPart(y.round, 2)}")

    @impl override protected def metric(nm: VisorNodeMetrics) = nm.avgJobWaitTime
}

/**
 *
 * @param nids Node IDs.
 */
class VisorJobCurrentExecutionTimeSeries(
    nids: Seq[UUID],
    prefGroup: String,
    chartPrefName: String
) extends VisorJobMetricsSeries(nids) {
    @impl val name = "Current Exec {ms:sb}"
    @impl val tooltip = xmlElementToString(
        <html>Current <b>Job Execution Time</b><br/>For Selected or All Nodes</html>)
    @impl val style = VisorChartDefaults.JOB_CURRENT_EXECUTION_TIME_SERIES_STYLE
    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGroup, chartPrefName, "curExec")

    @impl def crosshair = (x: Double, y: Double) =>
        (VisorChartDefaults.formatTipTime(x.toLong), s"Current exec: ${VisorFormat.hmssSmartSpanPart(y.round, 2)}")

    @impl override protected def metric(nm: VisorNodeMetrics): Double = nm.curJobExecuteTime
}

/**
 *
 * @param nids Node IDs.
 */
class VisorJobCurrentWaitTimeSeries(
    nids: Seq[UUID],
    prefGroup: String,
    chartPrefName: String
) extends VisorJobMetricsSeries(nids) {
    @impl val name = "Current Wait {ms:sb}"
    @impl val tooltip = xmlElementToString(
        <html>Current <b>Job Wait Time</b><br/>For Selected or All Nodes</html>)
    @impl val style = VisorChartDefaults.JOB_CURRENT_WAIT_TIME_SERIES_STYLE
    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGroup, chartPrefName, "curWait")

    @impl def crosshair = (x: Double, y: Double) =>
        (VisorChartDefaults.formatTipTime(x.toLong), s"Current wait: ${VisorFormat.hmssSmartSpanPart(y.round, 2)}")

    @impl override protected def metric(nm: VisorNodeMetrics): Double = nm.curJobWaitTime
}

/**
 *
 * @param nids Node IDs.
 */
class VisorJobMaxExecutionTimeSeries(
    nids: Seq[UUID],
    prefGroup: String,
    chartPrefName: String
) extends VisorJobMetricsSeries(nids) {
    @impl val name = "Max Exec {ms:sb}"
    @impl val tooltip = xmlElementToString(
        <html>Average <b>Max Job Execution Time</b><br/>For Selected or All Nodes</html>)
    @impl val style = VisorChartDefaults.JOB_MAX_EXECUTION_TIME_SERIES_STYLE
    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGroup, chartPrefName, "maxExec")

    @impl def crosshair = (x: Double, y: Double) =>
        (VisorChartDefaults.formatTipTime(x.toLong), s"Max exec: ${VisorFormat.hmssSmartSpanPart(y.round, 2)}")

    @impl override protected def metric(nm: VisorNodeMetrics): Double = nm.maxJobExecuteTime
}

/**
 *
 * @param nids Node IDs.
 */
class VisorJobMaxWaitTimeSeries(
    nids: Seq[UUID],
    prefGroup: String,
    chartPrefName: String
) extends VisorJobMetricsSeries(nids) {
    @impl val name = "Max Wait {ms:sb}"
    @impl val tooltip = xmlElementToString(
        <html>Max <b>Job Wait Time</b><br/>For Selected or All Nodes</html>)
    @impl val style = VisorChartDefaults.JOB_MAX_WAIT_TIME_SERIES_STYLE
    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGroup, chartPrefName, "maxWait")

    @impl def crosshair = (x: Double, y: Double) =>
        (VisorChartDefaults.formatTipTime(x.toLong), s"Max wait: ${VisorFormat.hmssSmartSpanPart(y.round, 2)}")

    @impl override protected def metric(nm: VisorNodeMetrics): Double = nm.maxJobWaitTime
}

/**
 *
 * @param nids Node IDs.
 */
class VisorJobWaitingAverageCountSeries(
    nids: Seq[UUID],
    prefGroup: String,
    chartPrefName: String
) extends VisorJobMetricsSeries(nids) {
    @impl val name = "Avg Waiting"
    @impl val tooltip = xmlElementToString(<html>Average <b>Waiting Jobs</b><br/>For Selected or All Nodes</html>)
    @impl val style = VisorChartDefaults.JOB_WAITING_AVERAGE_COUNT_SERIES_STYLE
    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGroup, chartPrefName, "avgWaiting")

    @impl def crosshair = (x: Double, y: Double) =>
        (VisorChartDefaults.formatTipTime(x.toLong), s"Avg waiting: ${y.round}")

    @impl override protected def metric(nm: VisorNodeMetrics) = nm.avgWaitingJobs
}

/**
  *
  * @param nids Node IDs.
  */
class VisorJobWaitingCurrentCountSeries(
    nids: Seq[UUID],
    prefGroup: String,
    chartPrefName: String
) extends VisorJobMetricsSeries(nids) {
    @impl val name = "Current Waiting"
    @impl val tooltip = xmlElementToString(<html>Current <b>Waiting Jobs</b><br/>For Selected or All Nodes</html>)
    @impl val style = VisorChartDefaults.JOB_WAITING_CURRENT_COUNT_SERIES_STYLE
    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGroup, chartPrefName, "curWaiting")

    @impl def crosshair = (x: Double, y: Double) =>
        (VisorChartDefaults.formatTipTime(x.toLong), s"Current waiting: ${y.round}")

    @impl override protected def metric(nm: VisorNodeMetrics): Double = nm.curWaitingJobs
}

/**
 *
 * @param nids Node IDs.
 */
class VisorJobWaitingMaxCountSeries(
    nids: Seq[UUID],
    prefGroup: String,
    chartPrefName: String
) extends VisorJobMetricsSeries(nids) {
    @impl val name = "Max Waiting"
    @impl val tooltip = xmlElementToString(<html>Max <b>Waiting Jobs</b><br/>For Selected or All Nodes</html>)
    @impl val style = VisorChartDefaults.JOB_WAITING_MAX_COUNT_SERIES_STYLE

    @impl def crosshair = (x: Double, y: Double) =>
        (VisorChartDefaults.formatTipTime(x.toLong), s"Max waiting: ${y.round}")

    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGroup, chartPrefName, "maxWaiting")

    @impl override protected def metric(nm: VisorNodeMetrics): Double = nm.maxWaitingJobs
}
