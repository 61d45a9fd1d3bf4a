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
 * Series with current load for streamers.
 *
 * ==Usage==
 * Streamers identified by `nids` and `streamers`.
 * If `streamers` is empty - take all streamers.
 * Name of this series is &quot;Load {%:sb}&quot;.
 *
 * @param nids Nodes IDs to take load from.
 * @param streamers Sequence of streamers to take load from.
 */
class VisorStreamersLoadSeries(nids: Seq[UUID], streamers: Seq[String])
      extends VisorStreamersSeries(nids, streamers) {
    /** Series name. */
    @impl val name = "Load {%:sb}"

    @impl val tooltip = xmlElementToString(
        <html>Current <b>Streamer Load</b><br/>For Selected or All Nodes</html>
    )

    /** Series style. */
    @impl val style = STREAMERS_LOAD_SERIES_STYLE

    /**
     * Gets crosshair labels for this series.
     *
     * @return Function producing crosshair labels for given point.
     */
    @impl def crosshair = (x: Double, y: Double) => (formatTipTime(x.toLong), "Streamer load: " + round(y) + "%")

    /**
     * Gets latest point for this series.
     * Load is active executions in percents of total capacity (unknown capacity gives zero load).
     *
     * @return Latest point or (0, 0) if there is no data.
     */
    @impl def latestPoint: Chartable = {
        var x = 0l

        var totalActive = 0l
        var totalCap = 0l

        metrics.foreach(m => {
            x = math.max(x, VisorGuiModel.cindy.lastUpdate)

            totalActive += m.active
            totalCap = if (m.capacity != -1 && totalCap != -1) totalCap + m.capacity else -1
        })

        val y = if (totalCap > 0) totalActive.toDouble / totalCap.toDouble * 100 else 0.0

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
            var totalActive = 0
            var totalCap = 0

            data.filterKeys(key => nids.contains(key)).values.flatten
                .filter(s => streamers.isEmpty || streamers.contains(s.name)).map(_.metrics).foreach(m => {
                totalActive += m.active
                totalCap = if (m.capacity != -1 && totalCap != -1) totalCap + m.capacity else -1
            })

            seq :+= new ChartPoint(t, if (totalCap > 0) totalActive.toDouble / totalCap.toDouble * 100 else 0)
        }

        seq
    }
}
