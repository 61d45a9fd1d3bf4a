package org.renvano.visor.gui.charts.series

import java.util.UUID
import com.jidesoft.chart.model.{ChartPoint, Chartable}
import com.jidesoft.chart.style.ChartStyle
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.charts.VisorChartDefaults
import org.renvano.visor.gui.common.charts.timeline.VisorTimeLineChartSeries
import org.renvano.visor.gui.plaf.VisorTheme
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.model.VisorGuiModel

/**
 * Streamer minimum execution time series.
 *
 * @param nids Set of nodes with analytics to show.
 * @param streamers Set of streamers to show.
 */
class VisorStreamersMinExecutionTime(
    nids: Seq[UUID],
    streamers: Seq[String]
    ) extends VisorTimeLineChartSeries {
    assert(nids != null)
    val name = "Min Exec {ms:sb}"
    val tooltip = "<html>Minimum <b>Pipeline Execution Time</b><br>For Selected or All Nodes</html>"
    val style: ChartStyle = VisorChartDefaults.lineStyle(transparent(VisorTheme.STREAMERS_MIN_EXECUTION_TIME_SERIES_COLOR, 200))

    /**
     * Data crosshair.
     */
    @impl def crosshair()
        = (x: Double, y: Double) => (VisorChartDefaults.formatTipTime(x.toLong), "Min exec: " + y.round + " ms")

    /**
     * Gets latest data point for this data series.
     */
    @impl def latestPoint: Chartable = {
        // Plots the smallest of the minimum execution times of matching streamers on the selected
        // nodes; an empty streamer list matches every streamer. For example, minimums of 4 and 8
        // ms give a point of 4.
        val vals = VisorGuiModel.cindy.streamers.filterKeys(nids.contains).values.flatten.
            filter(s => streamers.isEmpty || streamers.contains(s.name)).map(_.metrics.minExecutionTime)

        // With no matching streamers the point is 0.
        new ChartPoint(
            VisorGuiModel.cindy.lastUpdate,
            if (vals.nonEmpty) vals.min else 0
        )
    }

    /**
     * Gets all data point in given range.
     *
     * @param min Minimal range beginning.
     * @param max Maximum range ending.
     */
    @impl def rangePoints(min: Double, max: Double) = {
        // An inverted range fails here; equal bounds are allowed.
        assert(max >= min)

        var seq = IndexedSeq.empty[Chartable]

        val hist = VisorGuiModel.cindy.streamersHistory

        // Both bounds are inclusive, and points keep the history's iteration order.
        for (timeAndStreamers <- hist.mutex.synchronized(hist.toSeq) if timeAndStreamers._1 >= min && timeAndStreamers._1 <= max) {
            val vals =
                timeAndStreamers._2.filterKeys(nids.contains).values.flatten.
                    filter(s => streamers.isEmpty || streamers.contains(s.name)).map(_.metrics.minExecutionTime)

            seq :+= new ChartPoint(timeAndStreamers._1,
                if (vals.nonEmpty) vals.min else 0)
        }

        seq
    }
}
