/*
 * Plots the average GC CPU load, as a percent, of a fixed set of node IDs on a timeline chart.
 * latestPoint takes the head sample of each node's per-node history, while rangePoints walks the
 * time-keyed history and averages the listed nodes present at each timestamp. Both read the shared
 * VisorGuiModel.cindy model.
 */
package org.renvano.visor.gui.charts.series

import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common.charts.VisorChartDefaults
import org.renvano.visor.gui.common.charts.timeline.VisorTimeLineChartSeries
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.plaf.VisorTheme._
import com.jidesoft.chart.model.{ChartPoint, Chartable}
import java.util.UUID
import org.renvano.grid.util.scala.impl

class VisorGcCpuUsageChartSeries(private val nids: Seq[UUID]) extends VisorTimeLineChartSeries {
    assert(nids != null)

    @impl val name = "GC {%:sb}"

    @impl val tooltip = "<html>Average <b>GC Load</b> %<br>For Selected or All Nodes</html>"

    @impl val style = VisorChartDefaults.lineStyle(transparent(GC_CPU_USAGE_SERIES_COLOR, 200))

    @impl def crosshair = (x: Double, y: Double) => {
        (VisorChartDefaults.formatTipTime(x.toLong), "GC Load: " + y.round + "%")
    }

    @impl def latestPoint: Chartable = {
        var x = 0L
        var cnt = 0

        var y = 0.0

        // Average of the most recent GC load sample of each node.
        nids foreach (nid => {
            VisorGuiModel.cindy.historyByNode.get(nid) foreach(hist => {
                hist.headOption foreach (t => {
                    // The point's time is the newest head timestamp among the nodes, so heads at
                    // 1000 and 1200 give x of 1200.
                    x = math.max(x, t._1)
                    y += t._2.curGcCpuLoad
                    cnt += 1
                })
            })
        })

        // Loads 0.1 and 0.3 average to 0.2, which is scaled to 20. With no samples, the point sits
        // at time 0 with value 0.
        new ChartPoint(x, if (cnt == 0) 0 else y / cnt * 100)
    }

    @impl def rangePoints(min: Double, max: Double): IndexedSeq[Chartable] = {
        assert(max >= min)

        var seq = IndexedSeq.empty[Chartable]

        val hist = VisorGuiModel.cindy.historyByTime

        for ((x, m) <- hist if x >= min && x <= max) {
            var y = 0.0

            var cnt = 0

            for (nid <- nids if m.contains(nid); nm <- m.get(nid)) {
                y += nm.curGcCpuLoad

                cnt += 1
            }

            // Timestamps where none of the nodes reported are skipped rather than plotted as zero.
            if (cnt > 0)
                seq :+= new ChartPoint(x, y / cnt * 100)
        }

        seq
    }
}
