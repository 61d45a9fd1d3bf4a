package org.renvano.visor.gui.charts.series

import org.renvano.visor.gui.charts.VisorChartDefaults._
import com.jidesoft.chart.model._
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.VisorGuiUtils.xmlElementToString
import org.renvano.grid.util.scala.impl
import java.util.UUID

/**
 * Streamers current throughput series.
 */
class VisorStreamersThroughputSeries(
    nids: Seq[UUID],
    streamers: Seq[String],
    private[this] val prefGroup: String,
    private[this] val chartPrefName: String
) extends VisorStreamersSeries(nids, streamers) {
    @impl val name = "Executions {per sec:sb}"
    @impl val tooltip = xmlElementToString(<html>Current <b>Stages Execution Throughput</b><br/>For Selected Or All Nodes</html>)
    @impl val style = STREAMERS_THROUGHPUT_SERIES_STYLE

    @impl def selectedPrefName = "%s.%s.%s.selected".format(prefGroup, chartPrefName, "executions")

    @impl def crosshair = (x, y) ⇒ (formatTipTime(x.toLong), "Cur {Stages Execution Throughput:b}: " + y.round + " Per Sec")

    @impl def latestPoint: Chartable = {
        val vals = VisorGuiModel.cindy.streamers().filterKeys(nids.contains).values.flatten
            .filter(s ⇒ streamers.isEmpty || streamers.contains(s.name)).map(_.stages).flatten
            .map(st ⇒ {
                if (st.metrics.throughput() > 0) st.metrics.throughput() else 0L
            })

        val (x, y) = if (vals.nonEmpty)
            (VisorGuiModel.cindy.lastUpdate(), vals.sum)
        else
            (0L, 0L)

        new ChartPoint(x, y)
    }

    @impl def rangePoints(min: Double, max: Double): IndexedSeq[Chartable] = {
        assert(max >= min)

        var seq = IndexedSeq.empty[ChartPoint]

        val hist = VisorGuiModel.cindy.streamersHistory()

        hist.read {
            hist.filter(kv ⇒ kv._1 >= min && kv._1 <= max).foreach(kv ⇒ {
                val v = kv._2.filterKeys(nids.contains).values.flatten
                    .filter(s ⇒ streamers.isEmpty || streamers.contains(s.name)).map(_.stages).flatten
                        .map(st ⇒ {
                            if (st.metrics.throughput() > 0) st.metrics.throughput() else 0L
                        }).sum

                seq :+= new ChartPoint(kv._1, v)
            })
        }

        seq
    }
}
