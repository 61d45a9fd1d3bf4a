/*
 * Plots a time-line series of the summed active count of streamers on the given nodes. latestPoint
 * builds one point from the model's current streamer map, stamped with its last update time.
 * rangePoints replays stored history within an X range. Both keep only nodes in nids, and only
 * streamers named in streamers unless that list is empty.
 */
package org.renvano.visor.gui.charts.series

import com.jidesoft.chart.model.{Chartable, ChartPoint}
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.charts.timeline.VisorTimeLineChartSeries
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common.charts.VisorChartDefaults._
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.plaf.VisorTheme
import java.util.UUID

class VisorStreamersActiveCurrentCount(nids: Seq[UUID], streamers: Seq[String]) extends VisorTimeLineChartSeries {
    val name: String = "Current Active"

    val tooltip: String = "<html>Current <b>Active Executions</b><br>For Selected or All Nodes</html>"

    val style = lineStyle(transparent(VisorTheme.STREAMERS_ACTIVE_CURRENT_COUNT_SERIES_COLOR, 200))

    /**
     * @return Crosshair renderer to show values for this.
     */
    @impl protected def crosshair = (x: Double, y: Double) => (formatTipTime(x.toLong), "Current active: " + y.round)

    /**
     * @return Latest chartable point.
     */
    @impl def latestPoint: Chartable = {
        // Flattens the streamers of matching nodes and sums their active counts; for example,
        // passing counts of 3 and 2 give a point value of 5.
        val v = VisorGuiModel.cindy.streamers.filterKeys(nids.contains).values.flatten
            .filter(s => streamers.isEmpty || streamers.contains(s.name))
            .map(_.metrics.active).sum

        new ChartPoint(VisorGuiModel.cindy.lastUpdate, v)
    }

    /**
     * Gets chartable series of points in given range.
     *
     * @param min Minimal X value.
     * @param max Maximum X value.
     * @return Chartable series.
     */
    @impl def rangePoints(min: Double, max: Double): IndexedSeq[Chartable] = {
        assert(max >= min)

        var seq = IndexedSeq.empty[Chartable]

        val hist = VisorGuiModel.cindy.streamersHistory

        // The history becomes a sequence while hist.mutex is held, then is filtered outside the
        // lock; both range bounds are inclusive.
        for (h <- hist.mutex.synchronized(hist.toSeq) if h._1 >= min && h._1 <= max) {
            val v = h._2.filterKeys(nids.contains).values.flatten
                .filter(s => streamers.isEmpty || streamers.contains(s.name))
                .map(_.metrics.active).sum

            seq = seq :+ new ChartPoint(h._1, v)
        }

        seq
    }
}
