package org.renvano.visor.gui.charts.series

import com.jidesoft.chart.model.{Chartable, ChartPoint}
import java.util.UUID
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorFormat
import org.renvano.visor.gui.charts.VisorChartDefaults
import org.renvano.visor.gui.charts.VisorChartDefaults._
import org.renvano.visor.gui.model.VisorGuiModel

/**
 * Average pipeline execution time series.
 */
class VisorStreamersAverageExecutionTimeSeries(
    private[this] val nids: Seq[UUID],
    private[this] val streamers: Seq[String],
    private[this] val prefGrp: String,
    private[this] val chartPrefName: String
) extends VisorStreamersSeries(nids, streamers) {
    @impl val name = "Avg Exec {ms:sb}"
    @impl val tooltip =
        <html>
            Average <b>Pipeline Execution Time</b><br/>
            For Selected Or All Nodes
        </html>

    @impl val style = VisorChartDefaults.STREAMERS_AVG_EXECUTION_TIME_SERIES_STYLE

    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGrp, chartPrefName, "avgExec")

    @impl def crosshair: (Double, Double) => (String, String) = (x, y) => {
        (formatTipTime(x.toLong), "Average {Pipeline Execution Time:b}: " + VisorFormat.hmssSmartSpanPart(y.round, 2))
    }

    @impl def latestPoint: Chartable = {
        val vals = metrics.map(_.pipelineAvgExecutionTime)

        val (x, y) =
            if (vals.nonEmpty)
                (VisorGuiModel.cindy.lastUpdate, vals.sum / vals.size)
            else
                (0L, 0L)

        new ChartPoint(x, y)
    }

    @impl def rangePoints(min: Double, max: Double): IndexedSeq[Chartable] = {
        assert(max >= min)

        var seq = IndexedSeq.empty[ChartPoint]

        val hist = VisorGuiModel.cindy.streamersHistory

        hist.read {
            hist.filter(kv => kv._1 >= min && kv._1 <= max).foreach(kv => {
                val vals = kv._2.filterKeys(nids.contains).values.flatten.
                    filter(p => streamers.isEmpty || streamers.contains(p.name)).map(_.metrics.pipelineAvgExecutionTime)

                seq = seq :+ new ChartPoint(kv._1, if (vals.nonEmpty) vals.sum / vals.size else 0)
            })
        }

        seq
    }
}
