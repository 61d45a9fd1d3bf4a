package org.renvano.visor.gui.charts.series

import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.grid.util.scala.impl
import com.jidesoft.chart.model.{ChartPoint, Chartable}
import org.renvano.visor.gui.charts.VisorChartDefaults._
import org.renvano.visor.gui.model.VisorGuiModel
import java.util.UUID

/**
 * Streamers throughput series.
 */
class VisorStreamersThroughputSeries(nids: Seq[UUID], streamers: Seq[String], prefGroup: String, chartPrefName: String)
    extends VisorStreamersSeries(nids, streamers) {
    @impl val name = "Executions {per sec:sb}"

    @impl val tooltip =
        xmlElementToString(
            <html>Current <b>Stages Execution Throughput</b><br/>For Selected or All Nodes</html>
        )

    @impl val style = STREAMERS_THROUGHPUT_SERIES_STYLE

    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGroup, chartPrefName, "executions")

    @impl def crosshair = (x: Double, y: Double) =>
        (formatTipTime(x.toLong), "Cur {Stages Execution Throughput:b}: " + y.round + " per sec")

    @impl def latestPoint: Chartable = {
        val vals = VisorGuiModel.cindy.streamers.filterKeys(nids.contains).values.flatten.
            // Filter selected streamers.
            filter(s => streamers.isEmpty || streamers.contains(s.name)).flatMap(_.stages).
            map(stage => if (stage.metrics.throughput > 0) stage.metrics.throughput else 0L)

        val (x, y) = if (vals.nonEmpty)
            VisorGuiModel.cindy.lastUpdate -> vals.sum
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
                val v = kv._2.filterKeys(nids.contains).values.flatten.
                    // Filter selected streamers.
                    filter(s => streamers.isEmpty || streamers.contains(s.name)).flatMap(_.stages).
                    map(stage => if (stage.metrics.throughput > 0) stage.metrics.throughput else 0L).sum

                seq :+= new ChartPoint(kv._1, v)
        }))

        seq
    }
}
