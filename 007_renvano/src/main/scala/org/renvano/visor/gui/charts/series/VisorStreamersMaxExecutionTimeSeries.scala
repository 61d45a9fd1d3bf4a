package org.renvano.visor.gui.charts.series

import org.renvano.visor.gui.charts.VisorChartDefaults._
import com.jidesoft.chart.model._
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.VisorGuiUtils.xmlElementToString
import org.renvano.visor.gui.VisorFormat
import org.renvano.grid.util.scala.impl
import java.util.UUID

/**
 * Streamers maximum execution time series.
 */
class VisorStreamersMaxExecutionTimeSeries(
    nids: Seq[UUID],
    streamers: Seq[String],
    private[this] val prefGroup: String,
    private[this] val chartPrefName: String
) extends VisorStreamersSeries(nids, streamers) {
    @impl val name = "Max Exec {ms:sb}"
    @impl val tooltip = xmlElementToString(<html>Maximum <b>Pipeline Execution Time</b><br/>For Selected Or All Nodes</html>)
    @impl val style = STREAMERS_MAX_EXECUTION_TIME_SERIES_STYLE

    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGroup, chartPrefName, "maxExec")

    @impl def crosshair = (x, y) ⇒ (formatTipTime(x.toLong), "Max {Pipeline Execution Time:b}: " + VisorFormat.hmssSmartSpanPart(y.round, 2))

    @impl def latestPoint: Chartable = {
        val vals = streamersMetrics().mapValues(m ⇒ average(m.map(_.pipelineMaxExecutionTime()))).values

        val (x, y) = if (vals.nonEmpty) (VisorGuiModel.cindy.lastUpdate(), vals.max) else (0L, 0L)

        new ChartPoint(x, y)
    }

    @impl def rangePoints(min: Double, max: Double): IndexedSeq[Chartable] = {
        assert(max >= min)

        var seq = IndexedSeq.empty[ChartPoint]

        val hist = VisorGuiModel.cindy.streamersHistory()

        hist.read {
            hist.filter(kv ⇒ kv._1 >= min && kv._1 <= max).foreach(kv ⇒ {
                val vals = streamersMetrics(kv._2).mapValues(m ⇒ average(m.map(_.pipelineMaxExecutionTime()))).values

                seq :+= new ChartPoint(kv._1, if (vals.nonEmpty) vals.max else 0L)
            })
        }

        seq
    }
}
