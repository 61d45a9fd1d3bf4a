package org.renvano.visor.gui.charts.series

import java.util.UUID

import org.renvano.grid.util.scala.impl
import com.jidesoft.chart.model.{ChartPoint, Chartable}
import org.renvano.visor.gui.charts.timeline.VisorTimeLineChartSeries
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.model.data.VisorNodeMetrics
import org.renvano.visor.gui.VisorFormat._
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.charts.VisorChartDefaults._

/**
 * Node metrics chart series.
 */
abstract class VisorJobMetricsSeries(nids: Seq[UUID]) extends VisorTimeLineChartSeries {
    assert(nids != null)

    @impl def latestPoint: Chartable = {
        // Take timestamp from node last metrics.
        val last = VisorGuiModel.cindy.nodesLastMetrics

        // Maximum timestamp.
        var x = 0L

        // Sum over selected nodes to calculate average on `metric` metric.
        var y = 0.0

        // Count of nodes for which sum was calculated.
        var cnt = 0

        nids foreach(nid => {
            last.filter(_ != null) foreach (tuple => {
                val t = tuple._1
                val nm = tuple._2.get(nid)

                // Calculate average only on existing nodes.
                if (nm.isDefined) {
                    x = math.max(x, t)

                    y += metric(nm.get)
                    cnt += 1
                }
            })
        })

        new ChartPoint(x, if (cnt > 0) y / cnt else 0.0)
    }

    @impl def rangePoints(min: Double, max: Double): IndexedSeq[Chartable] = {
        assert(max >= min)

        // Container.
        var seq = IndexedSeq.empty[Chartable]

        val hist = VisorGuiModel.cindy.nodesHistoryByTime

        for (kv <- hist if kv._1 >= min && kv._1 <= max) {
            val x = kv._1
            var y = 0.0
            val metrics = kv._2
            var cnt = 0

            for (nid <- nids if metrics.contains(nid)) {
                val nm = metrics.get(nid)

                if (nm.isDefined) {
                    y += metric(nm.get)

                    cnt += 1
                }
            }

            seq :+= new ChartPoint(x, if (cnt > 0) y / cnt else 0.0)
        }

        seq
    }

    /**
     * Gets metric counter value from node metrics.
     *
     * @param nm Node metrics snapshot.
     */
    protected def metric(nm: VisorNodeMetrics): Double
}

/**
 * Node metrics chart series.
 */
class VisorJobActiveAverageCountSeries(
    nids: Seq[UUID],
    prefGroup: String,
    chartPrefName: String
)
    extends VisorJobMetricsSeries(nids) {
    @impl val name = "Avg Active"
    @impl val tooltip = xmlElementToString(
        <html>
            Average <b>Active Jobs</b><br/>
            For Selected or All Nodes
        </html>
    )
    @impl val style = JOB_ACTIVE_AVERAGE_COUNT_SERIES_STYLE
    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGroup, chartPrefName, "avgActive")
    @impl def crosshair = (x: Double, y: Double) =>
        (formatTipTime(x.toLong), "Average active: " + y.round)

    /**
     * Gets metric counter value from node metrics.
     *
     * @param nm Node metrics snapshot.
     */
    @impl override protected def metric(nm: VisorNodeMetrics): Double = nm.avgActiveJobs()
}

/**
 * Node metrics chart series.
 */
class VisorJobActiveCurrentCountSeries(
    nids: Seq[UUID],
    prefGroup: String,
    chartPrefName: String
)
    extends VisorJobMetricsSeries(nids) {
    @impl val name = "Current Active"
    @impl val tooltip = xmlElementToString(
        <html>
            Current <b>Active Jobs</b><br/>
            For Selected or All Nodes
        </html>
    )
    @impl val style = JOB_ACTIVE_CURRENT_COUNT_SERIES_STYLE
    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGroup, chartPrefName, "curActive")
    @impl def crosshair = (x: Double, y: Double) =>
        (formatTipTime(x.toLong), "Current active: " + y.round)

    /**
     * Gets metric counter value from node metrics.
     *
     * @param nm Node metrics snapshot.
     */
    @impl override protected def metric(nm: VisorNodeMetrics): Double = nm.curActiveJobs()
}

/**
 * Node metrics chart series.
 */
class VisorJobActiveMaxCountSeries(
    nids: Seq[UUID],
    prefGroup: String,
    chartPrefName: String
)
    extends VisorJobMetricsSeries(nids) {
    @impl val name = "Max Active"
    @impl val tooltip = xmlElementToString(
        <html>
            Max <b>Active Jobs</b><br/>
            For Selected or All Nodes
        </html>
    )
    @impl val style = JOB_ACTIVE_MAX_COUNT_SERIES_STYLE
    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGroup, chartPrefName, "maxActive")
    @impl def crosshair = (x: Double, y: Double) =>
        (formatTipTime(x.toLong), "Max active: " + y.round)

    /**
     * Gets metric counter value from node metrics.
     *
     * @param nm Node metrics snapshot.
     */
    @impl override protected def metric(nm: VisorNodeMetrics): Double = nm.maxActiveJobs()
}

/**
 * Node metrics chart series.
 */
class VisorJobAverageExecutionTimeSeries(
    nids: Seq[UUID],
    prefGroup: String,
    chartPrefName: String
)
    extends VisorJobMetricsSeries(nids) {
    @impl val name = "Avg Exec {ms:sb}"
    @impl val tooltip = xmlElementToString(
        <html>
            Average <b>Job Execution Time</b><br/>
            For Selected or All Nodes
        </html>
    )
    @impl val style = JOB_AVERAGE_EXECUTION_TIME_SERIES_STYLE
    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGroup, chartPrefName, "avgExec")
    @impl def crosshair = (x: Double, y: Double) =>
        (formatTipTime(x.toLong), "Avg exec: " + hmssSmartSpanPart(y.round, 2))

    /**
     * Gets metric counter value from node metrics.
     *
     * @param nm Node metrics snapshot.
     */
    @impl override protected def metric(nm: VisorNodeMetrics): Double = nm.avgJobExecuteTime()
}

/**
 * Node metrics chart series.
 */
class VisorJobAverageWaitTimeSeries(
    nids: Seq[UUID],
    prefGroup: String,
    chartPrefName: String
)
    extends VisorJobMetricsSeries(nids) {
    @impl val name = "Avg Wait {ms:sb}"
    @impl val tooltip = xmlElementToString(
        <html>
            Average <b>Job Wait Time</b><br/>
            For Selected or All Nodes
        </html>
    )
    @impl val style = JOB_AVERAGE_WAIT_TIME_SERIES_STYLE
    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGroup, chartPrefName, "avgWait")
    @impl def crosshair = (x: Double, y: Double) =>
        (formatTipTime(x.toLong), "Avg wait: " + hmssSmartSpanPart(y.round, 2))

    /**
     * Gets metric counter value from node metrics.
     *
     * @param nm Node metrics snapshot.
     */
    @impl override protected def metric(nm: VisorNodeMetrics): Double = nm.avgJobWaitTime()
}

/**
 * Node metrics chart series.
 */
class VisorJobCurrentExecutionTimeSeries(
    nids: Seq[UUID],
    prefGroup: String,
    chartPrefName: String
)
    extends VisorJobMetricsSeries(nids) {
    @impl val name = "Current Exec {ms:sb}"
    @impl val tooltip = xmlElementToString(
        <html>
            Current <b>Job Execution Time</b><br/>
            For Selected or All Nodes
        </html>
    )
    @impl val style = JOB_CURRENT_EXECUTION_TIME_SERIES_STYLE
    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGroup, chartPrefName, "curExec")
    @impl def crosshair = (x: Double, y: Double) =>
        (formatTipTime(x.toLong), "Current exec: " + hmssSmartSpanPart(y.round, 2))

    /**
     * Gets metric counter value from node metrics.
     *
     * @param nm Node metrics snapshot.
     */
    @impl override protected def metric(nm: VisorNodeMetrics): Double = nm.curJobExecuteTime()
}

/**
 * Node metrics chart series.
 */
class VisorJobCurrentWaitTimeSeries(
    nids: Seq[UUID],
    prefGroup: String,
    chartPrefName: String
)
    extends VisorJobMetricsSeries(nids) {
    @impl val name = "Current Wait {ms:sb}"
    @impl val tooltip = xmlElementToString(
        <html>
            Current <b>Job Wait Time</b><br/>
            For Selected or All Nodes
        </html>
    )
    @impl val style = JOB_CURRENT_WAIT_TIME_SERIES_STYLE
    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGroup, chartPrefName, "curWait")
    @impl def crosshair = (x: Double, y: Double) =>
        (formatTipTime(x.toLong), "Current wait: " + hmssSmartSpanPart(y.round, 2))

    /**
     * Gets metric counter value from node metrics.
     *
     * @param nm Node metrics snapshot.
     */
    @impl override protected def metric(nm: VisorNodeMetrics): Double = nm.curJobWaitTime()
}

/**
 * Node metrics chart series.
 */
class VisorJobMaxExecutionTimeSeries(
    nids: Seq[UUID],
    prefGroup: String,
    chartPrefName: String
)
    extends VisorJobMetricsSeries(nids) {
    @impl val name = "Max Exec {ms:sb}"
    @impl val tooltip = xmlElementToString(
        <html>
            Average <b>Max Job Execution Time</b><br/>
            For Selected or All Nodes
        </html>
    )
    @impl val style = JOB_MAX_EXECUTION_TIME_SERIES_STYLE
    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGroup, chartPrefName, "maxExec")
    @impl def crosshair = (x: Double, y: Double) =>
        (formatTipTime(x.toLong), "Max exec: " + hmssSmartSpanPart(y.round, 2))

    /**
     * Gets metric counter value from node metrics.
     *
     * @param nm Node metrics snapshot.
     */
    @impl override protected def metric(nm: VisorNodeMetrics): Double = nm.maxJobExecuteTime()
}

/**
 * Node metrics chart series.
 */
class VisorJobMaxWaitTimeSeries(
    nids: Seq[UUID],
    prefGroup: String,
    chartPrefName: String
)
    extends VisorJobMetricsSeries(nids) {
    @impl val name = "Max Wait {ms:sb}"
    @impl val tooltip = xmlElementToString(
        <html>
            Max <b>Job Wait Time</b><br/>
            For Selected or All Nodes
        </html>
    )
    @impl val style = JOB_MAX_WAIT_TIME_SERIES_STYLE
    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGroup, chartPrefName, "maxWait")
    @impl def crosshair = (x: Double, y: Double) =>
        (formatTipTime(x.toLong), "Max wait: " + hmssSmartSpanPart(y.round, 2))

    /**
     * Gets metric counter value from node metrics.
     *
     * @param nm Node metrics snapshot.
     */
    @impl override protected def metric(nm: VisorNodeMetrics): Double = nm.maxJobWaitTime()
}

/**
 * Node metrics chart series.
 */
class VisorJobWaitingAverageCountSeries(
    nids: Seq[UUID],
    prefGroup: String,
    chartPrefName: String
)
    extends VisorJobMetricsSeries(nids) {
    @impl val name = "Avg Waiting"
    @impl val tooltip = xmlElementToString(
        <html>
            Average <b>Waiting Jobs</b><br/>
            For Selected or All Nodes
        </html>
    )
    @impl val style = JOB_WAITING_AVERAGE_COUNT_SERIES_STYLE
    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGroup, chartPrefName, "avgWaiting")
    @impl def crosshair = (x: Double, y: Double) =>
        (formatTipTime(x.toLong), "Avg waiting: " + y.round)

    /**
     * Gets metric counter value from node metrics.
     *
     * @param nm Node metrics snapshot.
     */
    @impl override protected def metric(nm: VisorNodeMetrics): Double = nm.avgWaitingJobs()
}

/**
 * Node metrics chart series.
 */
class VisorJobWaitingCurrentCountSeries(
    nids: Seq[UUID],
    prefGroup: String,
    chartPrefName: String
)
    extends VisorJobMetricsSeries(nids) {
    @impl val name = "Current Waiting"
    @impl val tooltip = xmlElementToString(
        <html>
            Current <b>Waiting Jobs</b><br/>
            For Selected or All Nodes
        </html>
    )
    @impl val style = JOB_WAITING_CURRENT_COUNT_SERIES_STYLE
    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGroup, chartPrefName, "curWaiting")
    @impl def crosshair = (x: Double, y: Double) =>
        (formatTipTime(x.toLong), "Current waiting: " + y.round)

    /**
     * Gets metric counter value from node metrics.
     *
     * @param nm Node metrics snapshot.
     */
    @impl override protected def metric(nm: VisorNodeMetrics): Double = nm.curWaitingJobs()
}

/**
 * Node metrics chart series.
 */
class VisorJobWaitingMaxCountSeries(
    nids: Seq[UUID],
    prefGroup: String,
    chartPrefName: String
)
    extends VisorJobMetricsSeries(nids) {
    @impl val name = "Max Waiting"
    @impl val tooltip = xmlElementToString(
        <html>
            Max <b>Waiting Jobs</b><br/>
            For Selected or All Nodes
        </html>
    )
    @impl val style = JOB_WAITING_MAX_COUNT_SERIES_STYLE
    @impl def crosshair = (x: Double, y: Double) =>
        (formatTipTime(x.toLong), "Max waiting: " + y.round)
    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGroup, chartPrefName, "maxWaiting")

    /**
     * Gets metric counter value from node metrics.
     *
     * @param nm Node metrics snapshot.
     */
    @impl override protected def metric(nm: VisorNodeMetrics): Double = nm.maxWaitingJobs()
}
