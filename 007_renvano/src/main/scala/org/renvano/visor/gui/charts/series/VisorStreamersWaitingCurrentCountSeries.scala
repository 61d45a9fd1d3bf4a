package org.renvano.visor.gui.charts.series

import org.renvano.visor.gui.charts.VisorChartDefaults._
import com.jidesoft.chart.model._
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.VisorGuiUtils.xmlElementToString
import org.renvano.grid.util.scala.impl
import java.util.UUID

/**
 * Streamers waiting series.
 */
class VisorStreamersWaitingCurrentCountSeries(
    nids: Seq[UUID],
    streamers: Seq[String],
    private[this] val prefGroup: String,
    private[this] val chartPrefName: String
) extends VisorStreamersSeries(nids, streamers) {
    @impl val name = "Current Waiting"
    @impl val tooltip = xmlElementToString(<html>Current <b>Waiting Executions</b><br/>For Selected Or All Nodes</html>)
    @impl val style = STREAMERS_WAITING_CURRENT_COUNT_SERIES_STYLE

    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGroup, chartPrefName, "curWaiting")

    @impl def crosshair = (x, y) ⇒ (formatTipTime(x.toLong), "Current {Waiting Executions:b}: " + y.round)

    @impl def latestPoint: Chartable = {
        val vals = metrics.map(_.waiting())

        val (x, y) = if (vals.nonEmpty) (VisorGuiModel.cindy.lastUpdate(), vals.sum) else (0L, 0)

        new ChartPoint(x, y)
    }

    @impl def rangePoints(min: Double, max: Double): IndexedSeq[Chartable] = {
        assert(max >= min)

        var seq = IndexedSeq.empty[ChartPoint]

        val hist = VisorGuiModel.cindy.streamersHistory()

        hist.read {
            hist.filter(kv ⇒ kv._1 >= min && kv._1 <= max).foreach(kv ⇒ {
                val v = kv._2.filterKeys(nids.contains).values.flatten
                    .filter(s ⇒ streamers.isEmpty || streamers.contains(s.name)).map(_.metrics.waiting()).sum

                seq :+= new ChartPoint(kv._1, v)
            })
        }

        seq
    }
}
