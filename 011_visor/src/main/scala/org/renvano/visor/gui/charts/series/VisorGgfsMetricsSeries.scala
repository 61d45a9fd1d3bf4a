package org.renvano.visor.gui.charts.series

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.charts.VisorChartDefaults
import org.renvano.visor.gui.charts.timeline.VisorTimeLineChartSeries
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.grid.kernal.visor.gui.dto.{VisorGgfs, VisorGgfsMetrics}
import java.util.UUID
import scala.collection.mutable.ArrayBuffer
import scala.xml.Elem
import com.jidesoft.chart.model.{ChartPoint, Chartable}
import com.jidesoft.chart.style.ChartStyle

import VisorGuiModel.cindy

/**
 * GGFS metrics series.
 *
 * @param name Series name.
 * @param tooltip Series tooltip.
 * @param style Series style.
 * @param selectedPrefName Selected series property name.
 * @param selectedGgfss Selected GGFSs to show metrics for.
 * @param nodeIds Set of node ID this series associated with.
 * @param tipVal Charts tooltip function.
 * @param metric Function to extract chart data.
 */
class VisorGgfsMetricsSeries(
    @impl val name: String,
    @impl val tooltip: Elem,
    @impl val style: ChartStyle,
    override val selectedPrefName: String,
    selectedGgfss: Seq[String],
    nodeIds: Seq[UUID],
    tipVal: (Double) => String,
    metric: (VisorGgfsMetrics) => Long
) extends VisorTimeLineChartSeries{
    assert(name != null)
    assert(tooltip != null)
    assert(style != null)
    assert(selectedGgfss != null)
    assert(nodeIds != null)
    assert(tipVal != null)
    assert(metric != null)

    /**
     * Aggregate metrics for given GGFSs.
     *
     * @param ggfss GGFSs to aggregate metrics for.
     * @return Aggregated metrics.
     */
    private[this] def aggregateMetrics(ggfss: Iterable[VisorGgfs]): VisorGgfsMetrics = {
        val m = new VisorGgfsMetrics()

        // Sums every GGFS's metrics into one object; aggregate then receives the count, so
        // averaged values can be derived.
        ggfss.foreach(ggfs => m.add(ggfs.metrics))

        m.aggregate(ggfss.size)
    }

    /**
     * x is a timestamp, truncated to Long before formatting.
     */
    @impl def crosshair = (x: Double, y: Double) => {
        (VisorChartDefaults.formatTipTime(x.toLong), tipVal(y))
    }

    @impl def latestPoint: Chartable = {
        var x = 0L
        var y = 0L

        // x ends as the largest timestamp seen; if there are no entries, the point stays at (0,
        // 0).
        for (hist <- cindy.ggfsLastMetrics) {
            x = math.max(x, hist._1)

            val ggfsMap = hist._2

            // Nodes missing from the snapshot are skipped, and only GGFSs whose name is among the
            // selected ones are kept.
            val ggfss = nodeIds.flatMap(ggfsMap.get).flatten.filter(g => selectedGgfss.contains(g.name))

            y = metric(aggregateMetrics(ggfss))
        }

        new ChartPoint(x, y)
    }

    @impl def rangePoints(min: Double, max: Double) = {
        assert(max >= min)

        val hist = cindy.ggfsHistoryByTime

        // Sized for the whole history, the upper bound on points in range.
        var buf = new ArrayBuffer[Chartable](hist.size)

        for (h <- hist) {
            val x = h._1
            val ggfsMap = h._2

            // Both range ends are inclusive.
            if (x >= min && x <= max) {
                val ggfss = nodeIds.flatMap(ggfsMap.get).flatten.filter(g => selectedGgfss.contains(g.name))

                val y = metric(aggregateMetrics(ggfss))

                buf += new ChartPoint(x, y)
            }
        }

        buf
    }
}
