/*
 * Supplies a timeline chart series of average GC CPU load, in percent, for a fixed set of node
 * IDs. The host count is computed once, at construction, from the model's current nodes. Both the
 * live point and the historical range divide the summed per-node load by that count. latestPoint
 * reads the head of each node's history, while rangePoints walks the time-keyed history within the
 * given bounds.
 */
package org.renvano.visor.gui.charts.series

import collection.JavaConversions._

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui._
import plaf.VisorTheme
import org.renvano.visor.gui.model.VisorHost
import com.jidesoft.chart.model.{ChartPoint, Chartable}
import org.renvano.visor.gui.common.charts.{VisorChartDefaults}
import java.util.UUID
import org.renvano.visor.gui.common.charts.timeline.VisorTimeLineChartSeries

/**
 * Visor average GC CPU load chart series.
 *
 * @param nids Node IDs to show average GC CPU load data for.
 */
class VisorGcCpuUsageChartSeries(private val nids: Seq[UUID]) extends VisorTimeLineChartSeries {
    assert(nids != null)

    override val name = "GC {%:sb}"

    override val tooltip = "<html>Average <b>GC Load</b> %%<br>" +
        "For Selected or All Nodes</html>"

    override val style = VisorChartDefaults.lineStyle(VisorGuiUtils.transparent(VisorTheme.GC_CPU_USAGE_SERIES_COLOR, 200))

    // Number of distinct hosts the given nodes run on.
    private val hosts = nids.flatMap(nid => VisorGuiModel.cindy.nodesById.get(nid)).map(uni => uni.host)
        .foldLeft(Nil: List[VisorHost])((ls, h) => {
        // Hosts are deduplicated with sameAs rather than equality, and nodes missing from
        // nodesById are dropped, so three nodes on two hosts give 2.
        if (ls.exists(_.sameAs(h))) ls else h :: ls
    }).size

    @impl def crosshair = (x: Double, y: Double) => {
        (VisorChartDefaults.formatTipTime(x.toLong), "GC Load: " + y.round + '%')
    }

    @impl def latestPoint: Chartable = {
        var maxTime = -1L
        var sum = 0.0

        nids foreach(nid => {
            val hist = VisorGuiModel.cindy.historyByNode.get(nid)

            hist.foreach(h => {
                // Only the first entry of each node's history counts; maxTime stays -1 when no
                // node has any history.
                h.headOption.foreach(t => {
                    maxTime = math.max(maxTime, t._1)
                    sum += t._2.curGcCpuLoad
                })
            })
        })

        // Example: loads of 0.3 and 0.5 over 2 hosts give 40. With zero hosts the value is 0
        // instead of a division by zero.
        new ChartPoint(maxTime, if (hosts == 0) 0.0 else (sum / hosts)  * 100)
    }

    @impl def rangePoints(min: Double, max: Double): IndexedSeq[Chartable] = {
        assert(max >= min)

        var seq = IndexedSeq.empty[Chartable]
        val hist = VisorGuiModel.cindy.historyByTime

        hist.withFilter(kv => kv._1 >= min && kv._1 <= max).foreach(kv => {
            val x = kv._1
            val m = kv._2
            var y = 0.0

            nids.withFilter(m.contains).foreach(nid => m.get(nid).foreach(nm => y += nm.curGcCpuLoad))

            // With no hosts no points are emitted at all, unlike latestPoint, which returns 0.
            if (hosts > 0)
                seq :+= new ChartPoint(x, (y / hosts) * 100)
        })

        seq
    }
}
