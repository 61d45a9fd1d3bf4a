/*
 * Builds a chart time-line series of the mean pipeline execution time of streamers, read from the
 * shared VisorGuiModel.cindy state. The latest point averages current streamer metrics at
 * lastUpdate, and range points do the same for each history entry. Both count only nodes in nids,
 * and streamers whose name is listed unless the list is empty.
 */
package org.renvano.visor.gui.charts.series

import org.renvano.visor.gui._
import org.renvano.visor.gui.plaf._
import org.renvano.visor.gui.model._

import java.util.UUID

import com.jidesoft.chart.model.{ChartPoint, Chartable}
import com.jidesoft.chart.style.ChartStyle

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.charts.VisorChartDefaults
import org.renvano.visor.gui.common.charts.timeline.VisorTimeLineChartSeries

/**
 * Time line series with the average pipeline execution time of streamers
 * on the given nodes (all streamers if none are given).
 */
class VisorStreamersAverageExecutionTime(nids: Seq[UUID], streamers: Seq[String]) extends VisorTimeLineChartSeries {
    assert(nids != null)

    /**
     * The x value is a timestamp, cast to Long for formatting, and y is rounded to whole
     * milliseconds.
     */
    @impl def crosshair = (x: Double, y: Double) =>
        (VisorChartDefaults.formatTipTime(x.asInstanceOf[Long]), "Avg exec: " + y.round + " ms")

    val name = "Avg Exec {ms:sb}"

    val tooltip = "<html>Average <b>Pipeline Execution Time</b><br>For Selected or All Nodes</html>"

    val style: ChartStyle = VisorChartDefaults.lineStyle(VisorGuiUtils.transparent(VisorTheme.STREAMERS_AVERAGE_EXECUTION_TIME_SERIES_COLOR, 200))

    @impl def latestPoint: Chartable = {
        val vals: Iterable[Long] = VisorGuiModel.cindy.streamers.
            filterKeys(key => nids.contains(key)).values.flatten.
            filter(streamer => streamers.isEmpty || streamers.contains(streamer.name)).map(_.metrics().avgExecutionTime())

        // Integer averaging truncates, e.g. 10 and 15 ms give 12. No match plots 0.
        new ChartPoint(VisorGuiModel.cindy.lastUpdate, if (vals.nonEmpty) vals.sum / vals.size else 0L)
    }

    @impl def rangePoints(min: Double, max: Double): IndexedSeq[Chartable] = {
        // Callers must pass an ordered range.
        assert(max >= min)

        var seq = IndexedSeq.empty[Chartable]

        val hist = VisorGuiModel.cindy.streamersHistory

        // History is read while holding its mutex. Bounds are inclusive.
        for((ts, map) <- hist.mutex.synchronized(hist.toSeq) if ts >= min && ts <= max) {
            val vals = map.filterKeys(key => nids.contains(key)).
                values.flatten.filter(streamer => streamers.isEmpty || streamers.contains(streamer.name)).map(_.metrics().avgExecutionTime())

            // Points keep the history's iteration order.
            seq = seq :+ new ChartPoint(ts, if (vals.nonEmpty) vals.sum / vals.size else 0L)
        }

        seq
    }
}
