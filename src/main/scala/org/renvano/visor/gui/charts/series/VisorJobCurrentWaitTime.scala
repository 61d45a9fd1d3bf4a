/*
 * Builds a chart time-line series of the average current job wait time over the given node IDs,
 * read from the per-node and per-time history in VisorGuiModel.cindy. latestPoint averages the
 * first history entry of each node that has one, while rangePoints emits one averaged point per
 * history time inside the requested range. crosshair turns a hovered point into tooltip text, and
 * the line style comes from the companion object.
 */
package org.renvano.visor.gui.charts.series

import java.util.UUID

import com.jidesoft.chart.model.{ChartPoint, Chartable}
import com.jidesoft.chart.style.ChartStyle
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.charts.VisorChartDefaults._
import org.renvano.visor.gui.common.charts.timeline.VisorTimeLineChartSeries
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.plaf.VisorTheme._

import scala.math._
import org.renvano.visor.gui.VisorGuiUtils._

/**
 * Current job wait time series.
 *
 * @param nids Set of nodes.
 */
class VisorJobCurrentWaitTime(nids: Seq[UUID]) extends VisorTimeLineChartSeries {
    assert(nids != null)

    val name = "Current Wait {ms:sb}"

    val tooltip = "<html>Current <b>Job Wait Time</b><br>For Selected or All Nodes</html>"

    val style: ChartStyle = VisorJobCurrentWaitTime.STYLE

    /**
     * Returns a function mapping the hovered x (a time) to formatted time text and y to wait time
     * rounded to whole milliseconds.
     */
    @impl def crosshair() = (x: Double, y: Double) =>
        (formatTipTime(x.longValue()), "Current wait: " + y.round + "ms")

    @impl def latestPoint(): Chartable = {
        // Starts at -1, so when no node has history the point lands at time -1 with value 0.
        var time = -1L
        var curWaitTime = 0.0
        var cnt = 0

        nids foreach (nid => {
            VisorGuiModel.cindy.historyByNode.get(nid) match {
                case Some(hist) =>
                    hist.headOption match {
                        case Some(t) =>
                            // The point takes the newest head timestamp: heads at 100 and 120 give
                            // 120.
                            time = max(time, t._1)

                            curWaitTime += t._2.curJobWaitTime

                            cnt += 1
                        case None =>
                    }

                case None =>
            }
        })

        // Averages over nodes that contributed: waits of 10 and 30 ms give 20.
        new ChartPoint(time, if (cnt == 0) 0d else curWaitTime / cnt)
    }

    @impl def rangePoints(min: Double, max: Double): IndexedSeq[Chartable] = {
        assert(max >= min)

        var seq = IndexedSeq.empty[Chartable]

        val hist = VisorGuiModel.cindy.historyByTime

        // Both range ends are inclusive.
        for ((time, metricsMap) <- hist if time >= min && time <= max) {
            var curWaitTime = 0.0
            var cnt = 0

            for (nid <- nids if metricsMap.contains(nid)) {
                metricsMap.get(nid) match {
                    case Some(m) =>
                        curWaitTime += m.curJobWaitTime

                        cnt += 1

                    case None =>
                }
            }

            // Times with no data for any selected node are skipped rather than plotted as zero.
            if (cnt > 0)
                seq = seq :+ (new ChartPoint(time, curWaitTime / cnt).asInstanceOf[Chartable])
        }

        seq
    }
}

/**
 * Companion object.
 */
object VisorJobCurrentWaitTime {
    /** Series style. */
    private[series] val STYLE =
        lineStyle(transparent(JOB_CURRENT_WAIT_TIME_SERIES_COLOR, 200))
}
