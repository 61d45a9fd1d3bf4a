package org.renvano.visor.gui.charts.series

import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.grid.util.scala.impl
import com.jidesoft.chart.model.{ChartPoint, Chartable}
import org.renvano.visor.gui.charts.VisorChartDefaults._
import org.renvano.visor.gui.model.VisorGuiModel
import java.util.UUID

/**
 * Streamers load series.
 */
class VisorStreamersLoadSeries(nids: Seq[UUID], streamers: Seq[String], prefGroup: String, chartPrefName: String)
    extends VisorStreamersSeries(nids, streamers) {
    @impl val name = "Load {%:sb}"

    @impl val tooltip = xmlElementToString(<html>Current <b>Streamer Load</b><br/>For Selected or All Nodes</html>)

    @impl val style = STREAMERS_LOAD_SERIES_STYLE

    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGroup, chartPrefName, "load")

    @impl def crosshair = (x: Double, y: Double) => (formatTipTime(x.toLong), "Current {Streamer Load:b}: " + y.round + '%')

    @impl def latestPoint: Chartable = {
        var x = 0L
        var totalActive = 0L
        var totalCap = 0L

        VisorGuiModel.cindy.streamers.filterKeys(nids.contains).values.flatten.
            // Filter selected streamers.
            filter(s => streamers.isEmpty || streamers.contains(s.name)).map(_.metrics).foreach(m => {
            x = math.max(x, VisorGuiModel.cindy.lastUpdate)

            totalActive += m.active

            totalCap = if (m.capacity == -1 || totalCap == -1) -1 else totalCap + m.capacity
        })

        new ChartPoint(x, if (totalCap > 0) totalActive.toDouble / totalCap * 100 else 0d)
    }

    @impl def rangePoints(min: Double, max: Double): IndexedSeq[Chartable] = {
        assert(max >= min)

        var seq = IndexedSeq.empty[Chartable]

        val hist = VisorGuiModel.cindy.streamersHistory

        hist.read(
            hist.filter(kv => kv._1 >= min && kv._1 <= max).foreach(kv => {
                var totalActive = 0
                var totalCap = 0

                kv._2.filterKeys(nids.contains).values.flatten.
                    // Filter selected streamers.
                    filter(s => streamers.isEmpty || streamers.contains(s.name)).map(_.metrics).foreach(m => {
                    totalActive += m.active

                    totalCap = if (m.capacity == -1 || totalCap == -1) -1 else totalCap + m.capacity
                })

                seq :+= new ChartPoint(kv._1, if (totalCap > 0) totalActive.toDouble / totalCap * 100 else 0d)
            }))

        seq
    }
}
