/*
 * Plots the running maximum of the summed active count of streamers over a history of snapshots,
 * limited to the given node IDs and, when the name list is non-empty, to those streamer names.
 * Both point methods copy the shared history under its mutex and fold over the copy, so the lock
 * is held only while copying.
 */
package org.renvano.visor.gui.charts.series

import java.util.UUID

import com.jidesoft.chart.model.{ChartPoint, Chartable}
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common.charts.VisorChartDefaults
import org.renvano.visor.gui.common.charts.timeline.VisorTimeLineChartSeries
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.plaf.VisorTheme._

/**
 * Streamers max active count series.
 *
 * @param nids Selected nodes.
 * @param streamers Selected streamers (if empty - all streamers selected)
 */
class VisorStreamersActiveMaxCount(nids: Seq[UUID], streamers: Seq[String]) extends VisorTimeLineChartSeries {
    // Add assertion.
    assert(nids != null)

    /** Series name. */
    val name = "Maximum Active"

    /** Series tooltip. */
    val tooltip = "<html>Maximum <b>Active Executions</b><br>For Selected or All Nodes</html>"

    /** Series style. */
    val style = VisorChartDefaults.lineStyle(transparent(STREAMERS_ACTIVE_MAX_COUNT_SERIES_COLOR, 200))

    /**
     * Function that creates tooltips for selected point.
     *
     * @return Tooltip text.
     */
    @impl def crosshair = (x: Double, y: Double) => {
        (VisorChartDefaults.formatTipTime(x.toLong), "Maximum active: " + y.round)
    }

    /** Value at the end of the interval. */
    @impl def latestPoint: Chartable = {
        val hist = VisorGuiModel.cindy.streamersHistory
        // Folds the whole history from 0, so the result is the largest total seen in any snapshot.
        val max = hist.mutex.synchronized(hist.toSeq).foldLeft(0) {
            case (maxActive, (_, map)) =>
                // Keeps only entries of selected nodes; an empty streamer list lets every streamer
                // through.
                val vals = map.filterKeys(uuid => nids.contains(uuid)).values.flatten.
                    filter(s => streamers.isEmpty || streamers.contains(s.name)).map(m => m.metrics.active)

                val active = if (vals.nonEmpty) vals.sum else 0

                math.max(maxActive, active)
        }

        // The maximum is plotted at the model's last update time, not at the snapshot where it
        // occurred.
        new ChartPoint(VisorGuiModel.cindy.lastUpdate, max)
    }

    /** Gets range of values. */
    @impl def rangePoints(min: Double, max: Double): IndexedSeq[Chartable] = {
        assert(max >= min)

        var seq: IndexedSeq[Chartable] = IndexedSeq.empty[Chartable]

        val hist = VisorGuiModel.cindy.streamersHistory

        // The running maximum starts at the oldest snapshot, even before min, so the first point
        // in range already carries earlier peaks; totals 3, 5, 2 give points 3, 5, 5.
        hist.mutex.synchronized(hist.toSeq).foldLeft(0) {
            case (maxActive, (ts, map)) =>
                val vals = map.filterKeys(uuid => nids.contains(uuid)).values.flatten.
                    filter(s => streamers.isEmpty || streamers.contains(s.name)).map(m => m.metrics.active)

                val active = if (vals.nonEmpty) vals.sum else 0

                val curMax = math.max(maxActive, active)

                // Both interval ends are inclusive.
                if (ts >= min && ts <= max)
                    seq = seq :+ new ChartPoint(ts, curMax)

                curMax
        }

        seq
    }
}
