/*
 * Charts streamer load as a percentage over time: the summed active count divided by the summed
 * capacity of the chosen streamers on the given nodes. Both the current point and historical
 * points read shared snapshots from the GUI model and apply the same filter and arithmetic, so the
 * two stay consistent. An empty streamer list selects every streamer on those nodes.
 */
package org.renvano.visor.gui.charts.series

import java.util.UUID

import com.jidesoft.chart.model.{ChartPoint, Chartable}
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common.charts.VisorChartDefaults._
import org.renvano.visor.gui.common.charts.timeline.VisorTimeLineChartSeries
import org.renvano.visor.gui.model.VisorGuiModel

import org.renvano.visor.gui.plaf.VisorTheme._

/**
 * Time line series of streamer load in percent for selected or all nodes.
 */
class VisorStreamersLoadSeries(nids: Seq[UUID], streamers: Seq[String]) extends VisorTimeLineChartSeries {
    // Only nodes listed in nids are counted, so an empty nids matches nothing and every point is
    // 0.
    assert(nids != null)

    @impl val name = "Load {%:sb}"
    @impl val tooltip =
        "<html>" +
        "Current <b>Streamer Load</b><br>" +
        "For Selected or All Nodes" +
        "</html>"

    @impl val style = lineStyle(transparent(STREAMERS_LOAD_SERIES_COLOR, 200))

    /**
     * Gets tool tip for given `x` and `y`.
     *
     * @return Crosshair information
     */
    @impl def crosshair = (x: Double, y: Double) => {
        (formatTipTime(x.toLong), "Streamer load: " + y.round + '%')
    }

    /**
     * Gets latest point for this series.
     *
     * @return Latest point for this series.
     */
    @impl def latestPoint: Chartable = {
        var totalActive = 0
        var totalCap = 0

        for {
            top <- VisorGuiModel.cindy.streamers.filterKeys(nids.contains).values
            stm <- top
            if streamers.isEmpty || streamers.contains(stm.name)
            m = stm.metrics
        } {
            totalActive += m.active

            // A capacity of -1 is sticky: once any matched streamer reports it, totalCap stays -1
            // for the rest of the loop and the load reads 0.
            if (m.capacity != -1 && totalCap != -1) totalCap += m.capacity else totalCap = -1
        }

        // For example, 30 active against capacities 100 and 50 gives 30 / 150 * 100 = 20; no
        // matched streamers leaves totalCap at 0 and yields 0.0.
        new ChartPoint(VisorGuiModel.cindy.lastUpdate, if (totalCap > 0) totalActive.toDouble / totalCap * 100 else 0.0)
    }

    /**
     * Gets range of points for this series.
     *
     * @param min Minimal value of range (inclusive).
     * @param max Maximum value of range (inclusive).
     * @return Sequence of points for this series
     */
    @impl def rangePoints(min: Double, max: Double) = {
        assert(max >= min)

        var seq = IndexedSeq.empty[Chartable]

        val hist = VisorGuiModel.cindy.streamersHistory

        // Both ends of the range are inclusive, and entries are taken in the history's iteration
        // order.
        for (hs <- hist if hs._1 >= min && hs._1 <= max) {
            var totalActive: Int = 0
            var totalCap: Int = 0

            for ((_, top) <- hs._2.filterKeys(nids.contains); stm <- top if streamers.isEmpty || streamers.contains(stm.name)) {
               val m = stm.metrics

               totalActive += m.active

               if (m.capacity != -1 && totalCap != -1) totalCap += m.capacity else totalCap = -1
            }

            // Each history entry yields exactly one point, even when nothing matched.
            seq :+= new ChartPoint(hs._1, if (totalCap > 0) totalActive.toDouble / totalCap * 100 else 0.0)
        }

        seq
    }
}
