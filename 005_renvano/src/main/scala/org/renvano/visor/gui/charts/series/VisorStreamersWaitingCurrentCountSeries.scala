package org.renvano.visor.gui.charts.series

import org.renvano.visor.gui.model.VisorGuiModel
import com.jidesoft.chart.model.{ChartPoint, Chartable}
import java.util.UUID
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.charts.VisorChartDefaults._
import org.renvano.visor.gui.VisorGuiUtils._

/**
 * ==Overview==
 * Series with current waiting count for streamers.
 *
 * ==Usage==
 * Streamers identified by `nids` and `streamers`.
 * If `streamers` is empty - take all streamers.
 * Name of this series is &quot;Current Waiting&quot;.
 *
 * @param nids Nodes IDs to take waiting count from.
 * @param streamers Sequence of streamers to take waiting count from.
 */
class VisorStreamersWaitingCurrentCountSeries(nids: Seq[UUID], streamers: Seq[String])
      extends VisorStreamersSeries(nids, streamers) {
    /** Series name. */
    @impl val name = "Current Waiting"

    @impl val tooltip = xmlElementToString(
        <html>Current <b>Waiting Executions</b><br/>For Selected or All Nodes</html>
    )

    /** Series style. */
    @impl val style = STREAMERS_WAITING_CURRENT_COUNT_SERIES_STYLE

    /**
     * Gets crosshair labels for this series.
     *
     * @return Function producing crosshair labels for given point.
     */
    @impl def crosshair = (x: Double, y: Double) => {
        (formatTipTime(x.toLong), "Current waiting: " + math.round(y))
    }

    /**
     * Gets latest point for this series.
     *
     * @return Latest point or (0, 0) if there is no data.
     */
    @impl def latestPoint: Chartable = {
        val vals = metrics.map(_.waiting)

        val (x, y) =
            if (!vals.isEmpty)
                (VisorGuiModel.cindy.lastUpdate, vals.sum)
            else
                (0l, 0)

        new ChartPoint(x, y)
    }

    /**
     * Gets chart points for given range.
     *
     * @param min Lesser x-bound.
     * @param max Greater x-bound.
     * @return Chart points for given range.
     */
    @impl def rangePoints(min: Double, max: Double): IndexedSeq[Chartable] = {
        assert(max >= min)

        var seq = IndexedSeq.empty[Chartable]

        val hist = VisorGuiModel.cindy.streamersHistory

        for ((t, data) <- hist if t >= min && t <= max) {
            val v = data.filterKeys(key => nids.contains(key)).values.flatten
                .filter(s => streamers.isEmpty || streamers.contains(s.name)).map(_.metrics.waiting).sum

            seq :+= new ChartPoint(t, v)
        }

        seq
    }
}
