package org.renvano.visor.gui.charts.series

import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.grid.util.scala.impl
import com.jidesoft.chart.model.{ChartPoint, Chartable}
import org.renvano.visor.gui.charts.VisorChartDefaults._
import org.renvano.visor.gui.model.VisorGuiModel
import java.util.UUID

/**
 * Streamers failures series.
 */
class VisorStreamersFailuresSeries(nids: Seq[UUID], streamers: Seq[String], prefGroup: String, chartPrefName: String)
    extends VisorStreamersSeries(nids, streamers) {
    @impl val name = "Failures {per sec:sb}"

    @impl val tooltip = xmlElementToString(<html>Current <b>Failures Frequency</b><br/>For Selected or All Nodes</html>)

    @impl val style = STREAMERS_FAILURES_SERIES_STYLE

    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGroup, chartPrefName, "failures")

    @impl def crosshair = (x: Double, y: Double) =>
        (formatTipTime(x.toLong), "Current {Failures Frequency:b}: " + y.round + " per sec")

    @impl def latestPoint: Chartable = {
        val vals = VisorGuiModel.cindy.streamers.filterKeys(nids.contains).values.flatten.
            // Filter selected streamers.
            filter(s => streamers.isEmpty || streamers.contains(s.name)).flatMap(_.stages).
            map(stage => if (stage.metrics.failuresFreq > 0) stage.metrics.failuresFreq else 0)

        val (x, y) = if (vals.nonEmpty)
            VisorGuiModel.cindy.lastUpdate -> vals.sum
        else
            0L -> 0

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
                    map(stage => if (stage.metrics.failuresFreq > 0) stage.metrics.failuresFreq else 0).sum

                seq :+= new ChartPoint(kv._1, v)
        }))

        seq
    }
}
