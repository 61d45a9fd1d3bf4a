/*
 * Supplies a timeline chart series that plots the average current job execution time across a
 * given set of nodes. latestPoint reads the head history entry of each node from
 * VisorGuiModel.cindy.historyByNode. rangePoints walks historyByTime between min and max and emits
 * one averaged point per timestamp. crosshair turns a hovered point into a time label and a value
 * label.
 */
package org.renvano.visor.gui.charts.series

import java.util.UUID

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.charts.VisorChartDefaults._
import org.renvano.visor.gui.common.charts.timeline.VisorTimeLineChartSeries
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.plaf.VisorTheme.JOB_CURRENT_EXECUTION_TIME_SERIES_COLOR
import org.renvano.visor.gui.VisorGuiUtils

import com.jidesoft.chart.model.{ChartPoint, Chartable}

/**
 * Current job execution time chart series.
 *
 * @param nids Nodes IDs
 */
class VisorJobCurrentExecutionTime(nids: Seq[UUID]) extends VisorTimeLineChartSeries {
    // An empty nids is allowed; latestPoint then yields (-1, 0) and rangePoints yields no points.
    assert(nids != null)

    override val name = "Current Exec {ms:sb}"

    override val tooltip = "<html>Current <b>Job Execution Time</b><br>For Selected or All Nodes</html>"

    override val style = VisorJobCurrentExecutionTime.STYLE

    @impl def crosshair() = (x: Double, y: Double) => {
        val dt = formatTipTime(x.toLong)

        // The value is rounded to a whole number, so 12.6 shows as "Current exec: 13 ms".
        def f(suffix: String, v: Double) = suffix + " " + v.round + " ms"

        (dt, f("Current exec:", y))
    }

    @impl protected def latestPoint(): Chartable = {
        // The sentinel -1 stays when no node has history, and the value then falls back to 0 to
        // avoid dividing by zero.
        var time = -1L
        var curExecTime = 0.0
        var cnt = 0

        for (nid <- nids) {
            VisorGuiModel.cindy.historyByNode.get(nid) match {
                case Some(hist) =>
                    hist.headOption match {
                        case Some(t) =>
                            // The point takes the largest head timestamp, and its value averages
                            // only nodes with history: nodes at 10 and 30 ms give 20.
                            time = math.max(time, t._1)
                            curExecTime += t._2.curJobExecuteTime
                            cnt += 1

                        case None => // No-op.
                    }

                case None => // No-op.
            }
        }

        new ChartPoint(time, if (cnt == 0) 0d else curExecTime / cnt)
    }

    @impl protected def rangePoints(min: Double, max: Double) = {
        assert(max >= min)

        var seq = IndexedSeq.empty[Chartable]

        val hist = VisorGuiModel.cindy.historyByTime // Immutable history by time.

        for ((time, metricsMap) <- hist if time >= min && time <= max) {
            var curExecTime = 0.0
            var cnt = 0

            for (
                nid <- nids
                if metricsMap.contains(nid)
            ) {
                metricsMap.get(nid) match {
                    case Some(m) =>
                        curExecTime += m.curJobExecuteTime

                        cnt += 1

                    case None => // No-op.
                }
            }

            // Timestamps where none of the nodes reported are skipped rather than plotted as zero.
            if (cnt > 0)
                seq :+= new ChartPoint(time, curExecTime / cnt)
        }

        seq
    }
}

/**
 * Companion object.
 */
private object VisorJobCurrentExecutionTime {
    private val STYLE = lineStyle(VisorGuiUtils.transparent(JOB_CURRENT_EXECUTION_TIME_SERIES_COLOR, 200))
}
