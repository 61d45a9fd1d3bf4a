package org.renvano.visor.gui.charts.series

import org.renvano.visor.gui.model.VisorGuiModel
import com.jidesoft.chart.model.{ChartPoint, Chartable}
import java.util.UUID
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.charts.VisorChartDefaults._
import org.renvano.visor.gui.VisorGuiUtils._

/**
 * ==Overview==
 * Series with maximum active count for streamers.
 *
 * ==Usage==
 * Streamers identified by `nids` and `streamers`.
 * Name of this series is &quot;Maximum Active&quot;.
 *
 * @param nids Nodes IDs to take active count from.
 * @param streamers Sequence of streamers to take active count from.
 */
class VisorStreamersActiveMaxCountSeries(nids: Seq[UUID], streamers: Seq[String])
      extends VisorStreamersSeries(nids, streamers) {
    /** Series name. */
    @impl val name = "Maximum Active"

    @impl val tooltip = xmlElementToString(
        <html>Maximum <b>Active Executions</b><br/>For Selected or All Nodes</html>
    )

    /** Series style. */
    @impl val style = STREAMERS_ACTIVE_MAX_COUNT_SERIES_STYLE

    /**
     * Gets crosshair labels for this series.
     *
     * @return Function producing crosshair labels for given point.
     */
    @impl def crosshair = (x: Double, y: Double) => (formatTipTime(x.toLong), "Maximum active: " + math.round(y))

    /**
     * Gets latest point for this series with maximum active count over whole history.
     *
     * @return Latest point or (0, 0) if there is no data.
     */
    @impl def latestPoint: Chartable = {
        val hist = VisorGuiModel.cindy.streamersHistory

        var x = 0l
        var y = 0l

        for ((_, data) <- hist) {
            val vals = data.filterKeys(key => nids.contains(key)).values.flatten
                .filter(s => streamers.isEmpty || streamers.contains(s.name)).map(_.metrics.active)

            val active = if (!vals.isEmpty) vals.sum else 0

            x = math.max(x, VisorGuiModel.cindy.lastUpdate)
            y = math.max(y, active)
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

        var maxActive = 0

        // Don't use optimization since we need maximum on whole streamers history.
        for ((t, data) <- hist) {
            val vals = data.filterKeys(key => nids.contains(key)).values.flatten
                .filter(s => streamers.isEmpty || streamers.contains(s.name)).map(_.metrics.active)

            val active = if (!vals.isEmpty) vals.sum else 0

            maxActive = math.max(maxActive, active)

            if (t >= min && t <= max)
                seq :+= new ChartPoint(t, maxActive)
        }

        seq
    }
}
