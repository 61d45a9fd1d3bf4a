package org.renvano.visor.gui.charts.series

import java.util.{UUID => JUUID}

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorFormat

import org.renvano.visor.gui.charts.VisorChartDefaults._
import org.renvano.visor.gui.charts.timeline.VisorSeriesAggregate
import org.renvano.visor.gui.model.data.VisorNodeMetrics

/**
 * Average active jobs chart series.
 */
class VisorJobActiveAverageCountSeries(
    nids: Seq[JUUID],
    prefGrp: String,
    chartPrefName: String)
    extends VisorNodeMetricsSeries(nids) {
    /** Name of this series. */
    @impl override val name = "Avg Active"

    /** Series tooltip. */
    @impl override val tooltip = {
        <html>Average <b>Active Jobs</b><br/>For Selected Or All Nodes</html>
    }

    /** Style. */
    @impl override val style = JOB_ACTIVE_AVG_CNT_SERIES_STYLE

    /** Property name to keep selected state. */
    @impl override def selectedPrefName = "%s.%s.%s.selected".format(prefGrp, chartPrefName, "avgActive")

    /** Crosshair function. */
    @impl override def crosshair: (Double, Double) => (String, String) = {
        (x, y) => {
            (formatTipTime(x.toLong), "Average {Active Jobs:b}: " + VisorFormat.number(y))
        }
    }

    /**
     * Gets metric from objects nodes metrics snapshot.
     *
     * @param nm Node metrics snapshot to take value from.
     */
    @impl override protected def metric(nm: VisorNodeMetrics) = nm.avgActiveJobs
}

/**
  * Current active jobs chart series.
  */
class VisorJobActiveCurrentCountSeries(
    nids: Seq[JUUID],
    prefGrp: String,
    chartPrefName: String)
    extends VisorNodeMetricsSeries(nids, VisorSeriesAggregate.SUM) {
    /** Name of this series. */
    @impl override val name = "Current Active"

    /** Series tooltip. */
    @impl override val tooltip = {
        <html>Current <b>Active Jobs</b><br/>For Selected Or All Nodes</html>
    }

    /** Style. */
    @impl override val style = JOB_ACTIVE_CURR_CNT_SERIES_STYLE

    /** Property name to keep selected state. */
    @impl override def selectedPrefName = "%s.%s.%s.selected".format(prefGrp, chartPrefName, "curActive")

    /** Crosshair function. */
    @impl override def crosshair: (Double, Double) => (String, String) = {
        (x, y) => (formatTipTime(x.toLong), "Current {Active Jobs:b}: " + y.round)
    }

    /**
      * Gets metric from objects nodes metrics snapshot.
      *
      * @param nm Node metrics snapshot to take value from.
      */
    @impl override protected def metric(nm: VisorNodeMetrics) = nm.curActiveJobs
}

/**
  * Maximum active jobs chart series.
  */
class VisorJobActiveMaxCountSeries(
    nids: Seq[JUUID],
    prefGrp: String,
    chartPrefName: String)
    extends VisorNodeMetricsSeries(nids, VisorSeriesAggregate.SUM) {
    /** Name of this series. */
    @impl override val name = "Max Active"

    /** Series tooltip. */
    @impl override val tooltip = {
        <html>Maximum <b>Active Jobs</b><br/>For Selected Or All Nodes</html>
    }

    /** Style. */
    @impl override val style = JOB_ACTIVE_MAX_CNT_SERIES_STYLE

    /** Property name to keep selected state. */
    @impl override def selectedPrefName = "%s.%s.%s.selected".format(prefGrp, chartPrefName, "maxActive")

    /** Crosshair function. */
    @impl override def crosshair: (Double, Double) => (String, String) = {
        (x, y) => (formatTipTime(x.toLong), "Maximum {Active Jobs:b}: " + y.round)
    }

    /**
      * Gets metric from objects nodes metrics snapshot.
      *
      * @param nm Node metrics snapshot to take value from.
      */
    @impl override protected def metric(nm: VisorNodeMetrics) = nm.maxActiveJobs
}

/**
  * Average job execution time chart series.
  */
class VisorJobAverageExecutionTimeSeries(
    nids: Seq[JUUID],
    prefGrp: String,
    chartPrefName: String)
    extends VisorNodeMetricsSeries(nids) {
    /** Name of this series. */
    @impl override val name = "Avg Exec {ms:sb}"

    /** Series tooltip. */
    @impl override val tooltip = {
        <html>Average <b>Job Execution Time</b><br/>For Selected Or All Nodes</html>
    }

    /** Style. */
    @impl override val style = JOB_AVG_EXECUTION_TIME_SERIES_STYLE

    /** Property name to keep selected state. */
    @impl override def selectedPrefName = "%s.%s.%s.selected".format(prefGrp, chartPrefName, "avgExec")

    /** Crosshair function. */
    @impl override def crosshair: (Double, Double) => (String, String) = {
        (x, y) => (formatTipTime(x.toLong), "Average {Job Execution Time:b}: " + VisorFormat.hmssSmartSpanPart(y.round, 2))
    }

    /**
      * Gets metric from objects nodes metrics snapshot.
      *
      * @param nm Node metrics snapshot to take value from.
      */
    @impl override protected def metric(nm: VisorNodeMetrics) = nm.avgJobExecuteTime
}

/**
  * Average job wait time chart series.
  */
class VisorJobAverageWaitTimeSeries(
    nids: Seq[JUUID],
    prefGrp: String,
    chartPrefName: String)
    extends VisorNodeMetricsSeries(nids) {
    /** Name of this series. */
    @impl override val name = "Avg Wait {ms:sb}"

    /** Series tooltip. */
    @impl override val tooltip = {
        <html>Average <b>Job Wait Time</b><br/>For Selected Or All Nodes</html>
    }

    /** Style. */
    @impl override val style = JOB_AVG_WAIT_TIME_SERIES_STYLE

    /** Property name to keep selected state. */
    @impl override def selectedPrefName = "%s.%s.%s.selected".format(prefGrp, chartPrefName, "avgWait")

    /** Crosshair function. */
    @impl override def crosshair: (Double, Double) => (String, String) = {
        (x, y) => (formatTipTime(x.toLong), "Average {Job Wait Time:b}: " + VisorFormat.hmssSmartSpanPart(y.round, 2))
    }

    /**
      * Gets metric from objects nodes metrics snapshot.
      *
      * @param nm Node metrics snapshot to take value from.
      */
    @impl override protected def metric(nm: VisorNodeMetrics) = nm.avgJobWaitTime
}

/**
  * Current job execution time chart series.
  */
class VisorJobCurrentExecutionTimeSeries(
    nids: Seq[JUUID],
    prefGrp: String,
    chartPrefName: String)
    extends VisorNodeMetricsSeries(nids, VisorSeriesAggregate.MAX) {
    /** Name of this series. */
    @impl override val name = "Current Exec {ms:sb}"

    /** Series tooltip. */
    @impl override val tooltip = {
        <html>Current <b>Job Execution Time</b><br/>For Selected Or All Nodes</html>
    }

    /** Style. */
    @impl override val style = JOB_CURR_EXECUTION_TIME_SERIES_STYLE

    /** Property name to keep selected state. */
    @impl override def selectedPrefName = "%s.%s.%s.selected".format(prefGrp, chartPrefName, "curExec")

    /** Crosshair function. */
    @impl override def crosshair: (Double, Double) => (String, String) = {
        (x, y) => (formatTipTime(x.toLong), "Current {Job Execution Time:b}: " + VisorFormat.hmssSmartSpanPart(y.round, 2))
    }

    /**
      * Gets metric from objects nodes metrics snapshot.
      *
      * @param nm Node metrics snapshot to take value from.
      */
    @impl override protected def metric(nm: VisorNodeMetrics) = nm.curJobExecuteTime
}

/**
  * Current job wait time chart series.
  */
class VisorJobCurrentWaitTimeSeries(
    nids: Seq[JUUID],
    prefGrp: String,
    chartPrefName: String)
    extends VisorNodeMetricsSeries(nids, VisorSeriesAggregate.MAX) {
    /** Name of this series. */
    @impl override val name = "Current Wait {ms:sb}"

    /** Series tooltip. */
    @impl override val tooltip = {
        <html>Current <b>Job Wait Time</b><br/>For Selected Or All Nodes</html>
    }

    /** Style. */
    @impl override val style = JOB_CURR_WAIT_TIME_SERIES_STYLE

    /** Property name to keep selected state. */
    @impl override def selectedPrefName = "%s.%s.%s.selected".format(prefGrp, chartPrefName, "curWait")

    /** Crosshair function. */
    @impl override def crosshair: (Double, Double) => (String, String) = {
        (x, y) => (formatTipTime(x.toLong), "Current {Job Wait Time:b}: " + VisorFormat.hmssSmartSpanPart(y.round, 2))
    }

    /**
      * Gets metric from objects nodes metrics snapshot.
      *
      * @param nm Node metrics snapshot to take value from.
      */
    @impl override protected def metric(nm: VisorNodeMetrics) = nm.curJobWaitTime
}

/**
  * Maximum job execution time chart series.
  */
class VisorJobMaxExecutionTimeSeries(
    nids: Seq[JUUID],
    prefGrp: String,
    chartPrefName: String)
    extends VisorNodeMetricsSeries(nids, VisorSeriesAggregate.MAX) {
    /** Name of this series. */
    @impl override val name = "Max Exec {ms:sb}"

    /** Series tooltip. */
    @impl override val tooltip = {
        <html>Average <b>Max Job Execution Time</b><br/>For Selected Or All Nodes</html>
    }

    /** Style. */
    @impl override val style = JOB_MAX_EXECUTION_TIME_SERIES_STYLE

    /** Property name to keep selected state. */
    @impl override def selectedPrefName = "%s.%s.%s.selected".format(prefGrp, chartPrefName, "maxExec")

    /** Crosshair function. */
    @impl override def crosshair: (Double, Double) => (String, String) = {
        (x, y) => (formatTipTime(x.toLong), "Average {Max Job Execution Time:b}: " + VisorFormat.hmssSmartSpanPart(y.round, 2))
    }

    /**
      * Gets metric from objects nodes metrics snapshot.
      *
      * @param nm Node metrics snapshot to take value from.
      */
    @impl override protected def metric(nm: VisorNodeMetrics) = nm.maxJobExecuteTime
}

/**
  * Maximum job wait time chart series.
  */
class VisorJobMaxWaitTimeSeries(
    nids: Seq[JUUID],
    prefGrp: String,
    chartPrefName: String)
    extends VisorNodeMetricsSeries(nids, VisorSeriesAggregate.MAX) {
    /** Name of this series. */
    @impl override val name = "Max Wait {ms:sb}"

    /** Series tooltip. */
    @impl override val tooltip = {
        <html>Maximum <b>Job Wait Time</b><br/>For Selected Or All Nodes</html>
    }

    /** Style. */
    @impl override val style = JOB_MAX_WAIT_TIME_SERIES_STYLE

    /** Property name to keep selected state. */
    @impl override def selectedPrefName = "%s.%s.%s.selected".format(prefGrp, chartPrefName, "maxWait")

    /** Crosshair function. */
    @impl override def crosshair: (Double, Double) => (String, String) = {
        (x, y) => (formatTipTime(x.toLong), "Maximum {Job Wait Time:b}: " + VisorFormat.hmssSmartSpanPart(y.round, 2))
    }

    /**
      * Gets metric from objects nodes metrics snapshot.
      *
      * @param nm Node metrics snapshot to take value from.
      */
    @impl override protected def metric(nm: VisorNodeMetrics) = nm.maxJobWaitTime
}

/**
  * Average waiting jobs chart series.
  */
class VisorJobWaitingAverageCountSeries(
    nids: Seq[JUUID],
    prefGrp: String,
    chartPrefName: String)
    extends VisorNodeMetricsSeries(nids) {
    /** Name of this series. */
    @impl override val name = "Avg Waiting"

    /** Series tooltip. */
    @impl override val tooltip = {
        <html>Average <b>Waiting Jobs</b><br/>For Selected Or All Nodes</html>
    }

    /** Style. */
    @impl override val style = JOB_WAITING_AVG_CNT_SERIES_STYLE

    /** Property name to keep selected state. */
    @impl override def selectedPrefName = "%s.%s.%s.selected".format(prefGrp, chartPrefName, "avgWaiting")

    /** Crosshair function. */
    @impl override def crosshair: (Double, Double) => (String, String) = {
        (x, y) => (formatTipTime(x.toLong), "Average {Waiting Jobs:b}: " + VisorFormat.number(y))
    }

    /**
      * Gets metric from objects nodes metrics snapshot.
      *
      * @param nm Node metrics snapshot to take value from.
      */
    @impl override protected def metric(nm: VisorNodeMetrics) = nm.avgWaitingJobs
}

/**
  * Current waiting jobs chart series.
  */
class VisorJobWaitingCurrentCountSeries(
    nids: Seq[JUUID],
    prefGrp: String,
    chartPrefName: String)
    extends VisorNodeMetricsSeries(nids, VisorSeriesAggregate.SUM) {
    /** Name of this series. */
    @impl override val name = "Current Waiting"

    /** Series tooltip. */
    @impl override val tooltip = {
        <html>Current <b>Waiting Jobs</b><br/>For Selected Or All Nodes</html>
    }

    /** Style. */
    @impl override val style = JOB_WAITING_CURR_CNT_SERIES_STYLE

    /** Property name to keep selected state. */
    @impl override def selectedPrefName = "%s.%s.%s.selected".format(prefGrp, chartPrefName, "curWaiting")

    /** Crosshair function. */
    @impl override def crosshair: (Double, Double) => (String, String) = {
        (x, y) => (formatTipTime(x.toLong), "Current {Waiting Jobs:b}: " + y.round)
    }

    /**
      * Gets metric from objects nodes metrics snapshot.
      *
      * @param nm Node metrics snapshot to take value from.
      */
    @impl override protected def metric(nm: VisorNodeMetrics) = nm.curWaitingJobs
}

/**
  * Maximum waiting jobs chart series.
  */
class VisorJobWaitingMaxCountSeries(
    nids: Seq[JUUID],
    prefGrp: String,
    chartPrefName: String)
    extends VisorNodeMetricsSeries(nids, VisorSeriesAggregate.SUM) {
    /** Name of this series. */
    @impl override val name = "Max Waiting"

    /** Series tooltip. */
    @impl override val tooltip = {
        <html>Maximum <b>Waiting Jobs</b><br/>For Selected Or All Nodes</html>
    }

    /** Style. */
    @impl override val style = JOB_WAITING_MAX_CNT_SERIES_STYLE

    /** Crosshair function. */
    @impl override def crosshair: (Double, Double) => (String, String) = {
        (x, y) => (formatTipTime(x.toLong), "Maximum {Waiting Jobs:b}: " + y.round)
    }

    /** Property name to keep selected state. */
    @impl override def selectedPrefName = "%s.%s.%s.selected".format(prefGrp, chartPrefName, "maxWaiting")

    /**
      * Gets metric from objects nodes metrics snapshot.
      *
      * @param nm Node metrics snapshot to take value from.
      */
    @impl override protected def metric(nm: VisorNodeMetrics) = nm.maxWaitingJobs
}
