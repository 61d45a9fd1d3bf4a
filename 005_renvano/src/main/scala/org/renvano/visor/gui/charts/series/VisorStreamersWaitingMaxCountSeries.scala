/*
 * Charts the running maximum of the summed waiting count of the chosen streamers over the
 * streamers history in VisorGuiModel.cindy. latestPoint scans the whole history for the peak.
 * rangePoints also walks every snapshot, so the maximum it carries into the requested window
 * includes earlier snapshots.
 */
package org.renvano.visor.gui.charts.series

import org.renvano.visor.gui.model.VisorGuiModel
import com.jidesoft.chart.model.{ChartPoint, Chartable}
import java.util.UUID
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.charts.VisorChartDefaults._

/**
 * ==Overview==
 * Series with maximum waiting count for streamers.
 *
 * ==Usage==
 * Streamers identified by `nids` and `streamers`.
 * Name of this series is &quot;Maximum Waiting&quot;.
 *
 * @param nids Nodes IDs to take waiting count from.
 * @param streamers Sequence of streamers to take waiting count from.
 */
class VisorStreamersWaitingMaxCountSeries(nids: Seq[UUID], streamers: Seq[String])
      extends VisorStreamersSeries(nids, streamers) {
    /** Series name. */
    @impl val name = "Maximum Waiting"

    @impl val tooltip = "<html>Maximum <b>Waiting Executions</b><br>For Selected or All Nodes</html>"

    /** Series style. */
    @impl val style = STREAMERS_WAITING_MAX_COUNT_SERIES_STYLE

    /**
     * Gets crosshair labels for this series.
     *
     * @return Function producing crosshair labels for given point.
     */
    @impl def crosshair = (x: Double, y: Double) => (formatTipTime(x.toLong), "Maximum waiting: " + math.round(y))

    /**
     * Gets latest point for this series with maximum waiting count over whole history.
     *
     * @return Latest point or (0, 0) if there is no data.
     */
    @impl def latestPoint: Chartable = {
        val hist = VisorGuiModel.cindy.streamersHistory

        var x = 0l
        var y = 0l

        // Visits every snapshot regardless of time. An empty history leaves the point at (0, 0).
        for ((_, data) <- hist) {
            val vals = data.filterKeys(key => nids.contains(key)).values.flatten
                .filter(s => streamers.isEmpty || streamers.contains(s.name)).map(_.metrics.waiting)

            val waiting = if (!vals.isEmpty) vals.sum else 0

            // x does not depend on the snapshot, so it becomes lastUpdate as soon as one snapshot
            // exists.
            x = math.max(x, VisorGuiModel.cindy.lastUpdate)
            y = math.max(y, waiting)
        }

        new ChartPoint(x, y)
    }

    /**
     * Gets chart points for given range.
     * Note: this is VERY expensive method.
     *
     * @param min Lesser x-bound.
     * @param max Greater x-bound.
     * @return Chart points for given range.
     */
    @impl def rangePoints(min: Double, max: Double): IndexedSeq[Chartable] = {
        assert(max >= min)

        var seq = IndexedSeq.empty[Chartable]

        val hist = VisorGuiModel.cindy.streamersHistory

        // The running maximum starts at zero and only grows as snapshots are visited.
        var maxWaiting = 0

        // Don't use optimization since we need maximum on whole streamers history.
        for ((t, data) <- hist) {
            // Same node and name filter as metrics, applied to one historical snapshot instead of
            // the current data.
            val vals = data.filterKeys(key => nids.contains(key)).values.flatten
                .filter(s => streamers.isEmpty || streamers.contains(s.name)).map(_.metrics.waiting)

            val waiting = if (!vals.isEmpty) vals.sum else 0

            maxWaiting = math.max(maxWaiting, waiting)

            // The window only limits which points are emitted, not the maximum. For example, sums
            // 5, 9, 3 at t = 1, 2, 3 with range [2, 3] give (2, 9) and (3, 9).
            if (t >= min && t <= max)
                seq :+= new ChartPoint(t, maxWaiting)
        }

        seq
    }
}
