/*
 * Plots, over time, the largest maximum pipeline execution time among streamers on the given
 * nodes, optionally narrowed to the named streamers. The latest point reads the model's current
 * streamer snapshot, while range points are rebuilt from the streamer history under its mutex. An
 * empty streamer-name list lets every streamer count.
 */
package org.renvano.visor.gui.charts.series

import java.util.UUID

import com.jidesoft.chart.model.{ChartPoint, Chartable}
import org.renvano.grid.util.scala._
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common.charts.timeline.VisorTimeLineChartSeries
import org.renvano.visor.gui.common.charts.VisorChartDefaults
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.plaf.VisorTheme._

/**
 * Streamers max execution time chart series.
 */
class VisorStreamersMaxExecutionTime(
    nids: Seq[UUID],
    streamers: Seq[String]
    ) extends VisorTimeLineChartSeries {
    // An empty node list is accepted but matches no node, unlike an empty streamer list.
    assert(nids ne null)

    val name = "Max Exec {ms:sb}"

    val tooltip = "<html>Maximum <b>Pipeline Execution Time</b><br>For Selected or All Nodes</html>"

    val style = VisorChartDefaults.lineStyle(transparent(STREAMERS_MAX_EXECUTION_TIME_SERIES_COLOR, 200))

    /**
     * The crosshair shows the formatted time and the value rounded to whole milliseconds, so 12.6
     * shows as "Max exec: 13 ms".
     */
    @impl protected def crosshair = (x: Double, y: Double) =>
        VisorChartDefaults.formatTipTime(x.toLong) -> ("Max exec: " + y.round + " ms")

    /** Value for latest point. */
    @impl protected def latestPoint: Chartable = {
        val vals = VisorGuiModel.cindy.streamers.
            filterKeys(nids.contains).
            values.
            flatten.
            filter(s => streamers.isEmpty || streamers.contains(s.name)).
            map(_.metrics.maxExecutionTime)

        // Plots the largest of the matched streamers' maximum execution times: maxima 10 and 30 ms
        // give 30. If nothing matches, the point is 0.
        new ChartPoint(VisorGuiModel.cindy.lastUpdate, if (vals.nonEmpty) vals.max else 0)
    }

    /** Values for range. */
    @impl protected def rangePoints(min: Double, max: Double): IndexedSeq[Chartable] = {
        // When min equals max, only history entries stamped exactly at that time are selected.
        assert(max >= min)

        var seq = IndexedSeq.empty[Chartable]

        val hist = VisorGuiModel.cindy.streamersHistory

        hist.mutex.synchronized {
            // Both range bounds are inclusive.
            for ((ts, nzvs) <- hist if ts >= min && ts <= max) {
                val vals = nzvs.filterKeys(nids.contains).
                    values.
                    flatten.
                    filter(s => streamers.isEmpty || streamers.contains(s.name)).
                    map(_.metrics.maxExecutionTime)

                // Each history timestamp in range yields one point, using the same largest-or-0
                // rule as latestPoint.
                seq :+= (new ChartPoint(ts, if (vals.nonEmpty) vals.max else 0))
            }
        }

        seq
    }
}
