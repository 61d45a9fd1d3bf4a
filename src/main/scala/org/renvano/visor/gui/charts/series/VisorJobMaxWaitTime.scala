package org.renvano.visor.gui.charts.series

import com.jidesoft.chart.model.ChartPoint
import java.util.UUID

import com.jidesoft.chart.model.Chartable
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils.transparent
import org.renvano.visor.gui.common.charts.VisorChartDefaults._
import org.renvano.visor.gui.common.charts.timeline.VisorTimeLineChartSeries
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.plaf.VisorTheme._

import scala.math.max

/**
 * Job max wait time chart.
 *
 * @param nids Selected nodes.
 */
class VisorJobMaxWaitTime(nids: Seq[UUID]) extends VisorTimeLineChartSeries {
    assert(nids != null)

    val name = "Max Wait {ms:sb}"

    val tooltip = "<html>" +
        "Max <b>Job Wait Time</b><br>" +
        "For Selected or All Nodes" +
    "</html>"

    val style = VisorJobMaxWaitTime.STYLE

    @impl protected def crosshair = (x: Double, y: Double) =>
        (formatTipTime(x.toLong), "Max wait: " + y.round + " ms")

    /**
     * Gets chart point for latest history value.
     *
     * @return Latest chart point.
     */
    @impl protected def latestPoint: Chartable = {
        var time = -1L
        var maxWaitTime = 0.0
        var cnt = 0

        nids.foreach(nid => VisorGuiModel.cindy.historyByNode.get(nid) match {
            case Some(hist) =>
                // Only the head entry of each node's history counts.
                hist.headOption match {
                    case Some(t) =>
                        // Uses the largest head timestamp among the nodes that have history.
                        time = max(time, t._1)

                        maxWaitTime += t._2.maxJobWaitTime

                        cnt += 1
                    case None => // No-op.
                }
            case None => // No-op.
        })

        // The value is the mean of the selected nodes' max wait times, not their maximum. With no
        // history at all, cnt stays 0 and the point is (-1, 0) instead of a division by zero.
        new ChartPoint(time, if (cnt == 0) 0.0 else maxWaitTime / cnt)
    }

    /**
     * Gets chart points for given time range.
     *
     * @param min Min X value.
     * @param max Max X value.
     * @return Chart points for given range.
     */
    @impl protected def rangePoints(min: Double, max: Double): IndexedSeq[Chartable] = {
        // Callers must pass a non-empty or zero-width range.
        assert(max >= min)

        var seq = IndexedSeq.empty[Chartable]

        val hist = VisorGuiModel.cindy.historyByTime

        hist.withFilter(e => e._1 >= min && e._1 <= max).foreach(e => {
            val time = e._1
            val metricsMap = e._2

            var maxWaitTime = 0.0
            var cnt = 0

            nids.withFilter(metricsMap.contains).foreach(nid => metricsMap.get(nid) match {
                case Some(m) =>
                    maxWaitTime += m.maxJobWaitTime

                    cnt += 1
                case None => // No-op.
            })

            // Time slots where none of the selected nodes reported metrics add no point, rather
            // than a zero.
            if (cnt > 0) seq :+= new ChartPoint(time, maxWaitTime / cnt)
        })

        seq
    }
}

/**
 * Companion object for job max wait time chart series.
 */
object VisorJobMaxWaitTime {
    /** Internal chart series style. */
    private val STYLE = lineStyle(transparent(JOB_MAX_WAIT_TIME_SERIES_COLOR, 150))
}
