package org.renvano.visor.gui.charts.series

import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.grid.util.scala.impl
import com.jidesoft.chart.model.{ChartPoint, Chartable}
import org.renvano.visor.gui.charts.VisorChartDefaults._
import org.renvano.visor.gui.model.VisorGuiModel
import java.util.UUID

/**
 * Streamers max active executions series.
 */
class VisorStreamersActiveMaxCountSeries(nids: Seq[UUID], streamers: Seq[String], prefGroup: String,
    chartPrefName: String) extends VisorStreamersSeries(nids, streamers) {
    @impl val name = "Maximum Active"

    @impl val tooltip = xmlElementToString(<html>Maximum <b>Active Executions</b><br/>For Selected or All Nodes</html>)

    @impl val style = STREAMERS_ACTIVE_MAX_COUNT_SERIES_STYLE

    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGroup, chartPrefName, "maxActive")

    @impl def crosshair = (x: Double, y: Double) => (formatTipTime(x.toLong), "Maximum {Active Executions:b}: " + y.round)

    @impl def latestPoint: Chartable = {
        var x = 0L
        var y = 0L

        val hist = VisorGuiModel.cindy.streamersHistory

        hist.read(
            hist.foreach(kv => {
                val vals = kv._2.filterKeys(nids.contains).values.flatten.
                    // Filter selected streamers.
                    filter(s => streamers.isEmpty || streamers.contains(s.name)).map(_.metrics.active)

                val active = if (vals.nonEmpty) vals.sum else 0

                x = math.max(x, VisorGuiModel.cindy.lastUpdate)
                y = math.max(y, active)
        }))

        new ChartPoint(x, y)
    }

    @impl def rangePoints(min: Double, max: Double): IndexedSeq[Chartable] = {
        assert(max >= min)

        var seq = IndexedSeq.empty[Chartable]

        var maxActive = 0

        val hist = VisorGuiModel.cindy.streamersHistory

        hist.read(
            hist.foreach(kv => {
                val vals = kv._2.filterKeys(nids.contains).values.flatten.
                    // Filter selected streamers.
                    filter(s => streamers.isEmpty || streamers.contains(s.name)).map(_.metrics.active)

                val active = if (vals.nonEmpty) vals.sum else 0

                maxActive = math.max(maxActive, active)

                if (kv._1 >= min && kv._1 <= max)
                    seq :+= new ChartPoint(kv._1, maxActive)
        }))

        seq
    }
}
