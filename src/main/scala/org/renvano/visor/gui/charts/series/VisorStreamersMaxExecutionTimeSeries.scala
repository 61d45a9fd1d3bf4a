package org.renvano.visor.gui.charts.series

import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.grid.util.scala.impl
import com.jidesoft.chart.model.{ChartPoint, Chartable}
import org.renvano.visor.gui.charts.VisorChartDefaults._
import org.renvano.visor.gui.VisorFormat
import org.renvano.visor.gui.model.VisorGuiModel
import java.util.UUID

/**
 * Streamers maximum execution time series.
 */
class VisorStreamersMaxExecutionTimeSeries(nids: Seq[UUID], streamers: Seq[String], prefGroup: String,
    chartPrefName: String) extends VisorStreamersSeries(nids, streamers) {

    @impl val name = "Max Exec {ms:sb}"

    @impl val tooltip = xmlElementToString(<html>Maximum <b>Pipeline Execution Time</b><br/>For Selected or All Nodes</html>)

    @impl val style = STREAMERS_MAX_EXECUTION_TIME_SERIES_STYLE

    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGroup, chartPrefName, "maxExec")

    @impl def crosshair = (x: Double, y: Double) =>
        (formatTipTime(x.toLong), "Max {Pipeline Execution Time:b}: " + VisorFormat.hmssSmartSpanPart(y.round, 2))

    @impl def latestPoint: Chartable = {
        val vals = metrics.map(_.pipelineMaxExecutionTime)

        val (x, y) = if (vals.nonEmpty)
            VisorGuiModel.cindy.lastUpdate -> vals.max
        else
            0L -> 0L

        new ChartPoint(x, y)
    }

    @impl def rangePoints(min: Double, max: Double): IndexedSeq[Chartable] = {
        assert(max >= min)

        var seq = IndexedSeq.empty[Chartable]

        val hist = VisorGuiModel.cindy.streamersHistory

        hist.read(
            hist.filter(kv => kv._1 >= min && kv._1 <= max).foreach(kv => {
                val vals = kv._2.filterKeys(nids.contains).values.flatten.
                    // Filter selected streamers.
                    filter(s => streamers.isEmpty || streamers.contains(s.name)).map(_.metrics.pipelineMaxExecutionTime)

                seq :+= new ChartPoint(kv._1, if (vals.nonEmpty) vals.max else 0L)
        }))

        seq
    }
}
