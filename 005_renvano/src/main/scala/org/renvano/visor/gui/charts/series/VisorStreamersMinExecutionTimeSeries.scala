package org.renvano.visor.gui.charts.series

import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.VisorFormat
import com.jidesoft.chart.model.{ChartPoint, Chartable}
import java.util.UUID
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.charts.VisorChartDefaults._

/**
 * ==Overview==
 * Series with minimum pipeline execution time for streamers.
 *
 * ==Usage==
 * Streamers identified by `nids` and `streamers`.
 * If `streamers` is empty - take all streamers.
 * Name of this series is &quot;Min Exec {ms:sb}&quot;.
 *
 * @param nids Nodes IDs to take pipeline execution time from.
 * @param streamers Sequence of streamers to take pipeline execution time from.
 */
class VisorStreamersMinExecutionTimeSeries(nids: Seq[UUID], streamers: Seq[String])
      extends VisorStreamersSeries(nids, streamers) {
    /** Series name. */
    @impl val name = "Min Exec {ms:sb}"

    @impl val tooltip = xmlElementToString(
        <html>Minimum <b>Pipeline Execution Time</b><br/>For Selected or All Nodes</html>
    )

    /** Series style. */
    @impl val style = STREAMERS_MIN_EXECUTION_TIME_SERIES_STYLE

    /**
     * Gets crosshair labels for this series.
     *
     * @return Function producing crosshair labels for given point.
     */
    @impl def crosshair = (x: Double, y: Double) => {
        (formatTipTime(x.toLong), "Min exec: " + VisorFormat.hmssSmartSpanPart(math.round(y), 2))
    }

    /**
     * Gets latest point for this series.
     *
     * @return Latest point or (0, 0) if there is no data.
     */
    @impl def latestPoint: Chartable = {
        val vals = metrics.map(_.pipelineMinExecutionTime)

        val (x, y) =
            if (!vals.isEmpty)
                (VisorGuiModel.cindy.lastUpdate, vals.min)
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
            val vals = data.filterKeys(key => nids.contains(key)).values.flatten
                .filter(s => streamers.isEmpty || streamers.contains(s.name))
                .map(_.metrics.pipelineMinExecutionTime)

            seq :+= new ChartPoint(t, if (!vals.isEmpty) vals.min else 0l)
        }

        seq
    }
}
