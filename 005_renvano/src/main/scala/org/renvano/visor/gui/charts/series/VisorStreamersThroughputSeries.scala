package org.renvano.visor.gui.charts.series

import org.renvano.visor.gui.model.VisorGuiModel
import com.jidesoft.chart.model.{ChartPoint, Chartable}
import java.util.UUID
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.charts.VisorChartDefaults._
import math.round

/**
 * ==Overview==
 * Series with current throughput for streamers.
 *
 * ==Usage==
 * Streamers identified by `nids` and `streamers`.
 * If `streamers` is empty - take all streamers.
 * Name of this series is &quot;Executions {per sec:sb}&quot;.
 *
 * @param nids Nodes IDs to take throughput from.
 * @param streamers Sequence of streamers to take throughput from.
 */
class VisorStreamersThroughputSeries(nids: Seq[UUID], streamers: Seq[String])
      extends VisorStreamersSeries(nids, streamers) {
    /** Series name. */
    @impl val name = "Executions {per sec:sb}"

    @impl val tooltip = xmlElementToString(
        <html>Current <b>Stages Execution Throughput</b><br/>For Selected or All Nodes</html>
    )

    /** Series style. */
    @impl val style = STREAMERS_THROUGHPUT_SERIES_STYLE

    /**
     * Gets crosshair labels for this series.
     *
     * @return Function producing crosshair labels for given point.
     */
    @impl def crosshair = (x: Double, y: Double) => (formatTipTime(x.toLong), "Executions: " + round(y) + "per sec")

    /**
     * Gets latest point for this series.
     *
     * @return Latest point or (0, 0) if there is no data.
     */
    @impl def latestPoint: Chartable = {
        val vals = VisorGuiModel.cindy.streamers.filterKeys(key => nids.contains(key)).values.flatten
            .filter(s => streamers.isEmpty || streamers.contains(s.name))
            .map(_.stages).flatten.map(s => if (s.metrics.throughput > 0) s.metrics.throughput else 0l)

        val (x, y) =
            if (!vals.isEmpty)
                (VisorGuiModel.cindy.lastUpdate, vals.sum)
            else
                (0l, 0l)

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
                .filter(s => streamers.isEmpty || streamers.contains(s.name))
                .map(_.stages).flatten.map(s => if (s.metrics.throughput > 0) s.metrics.throughput else 0l).sum

            seq :+= new ChartPoint(t, v)
        }

        seq
    }
}
