package org.renvano.visor.gui.charts.series

import java.util.UUID

import com.jidesoft.chart.model.{ChartPoint, Chartable}
import com.jidesoft.chart.style.ChartStyle
import org.apache.ignite.internal.util.scala.impl
import org.apache.ignite.internal.visor.igfs.{VisorIgfs, VisorIgfsMetrics}
import org.renvano.visor.gui.charts.VisorChartDefaults._
import org.renvano.visor.gui.charts.timeline.VisorTimeLineChartSeries
import org.renvano.visor.gui.model.VisorGuiModel

import scala.collection.mutable.ArrayBuffer
import scala.xml.Elem

/**
 * IGFS metrics series.
 *
 * @param name Unique series name.
 * @param tooltip Series tool tip.
 * @param style Series style.
 * @param selectedPrefName Name of the correspondent checkbox in menu.
 * @param selectedIgfss Selected IGFSs.
 * @param nodeIds Set of node ids.
 * @param tipVal format y values for tooltip.
 * @param metric Metrics getter.
 */
class VisorIgfsMetricsSeries(
    @impl val name: String,
    @impl val tooltip: Elem,
    @impl val style: ChartStyle,
    override val selectedPrefName: String,
    selectedIgfss: Seq[String],
    nodeIds: Set[UUID],
    tipVal: Double => String,
    metric: VisorIgfsMetrics => Long
) extends VisorTimeLineChartSeries {
    assert(name != null)
    assert(tooltip != null)
    assert(style != null)
    assert(selectedIgfss != null)
    assert(nodeIds != null)
    assert(tipVal != null)
    assert(metric != null)

    /**
     * Crosshair getter.
     */
    @impl def crosshair = (x: Double, y: Double) => (formatTipTime(x), tipVal(y))

    /**
     * Sums the metrics of every given IGFS, then aggregates them by the number of instances.
     */
    private[this] def aggregateMetrics(igfss: Iterable[VisorIgfs]): VisorIgfsMetrics = {
        val m = new VisorIgfsMetrics

        igfss.foreach(igfs => m.add(igfs.getMetrics))

        m.aggregate(igfss.size)
    }

    /**
     * Latest data point getter.
     */
    @impl def latestPoint: Chartable = {
        var x: Long = 0
        var y: Long = 0

        // x ends as the largest timestamp seen, but y is overwritten on every pass, so it comes
        // from the last entry visited. With no history the point is (0, 0).
        VisorGuiModel.cindy.igfsLastMetrics.foreach(hist => {
            x = math.max(x, hist._1)
            
            val igfsMap = hist._2

            // Node ids absent from the map are skipped, and only IGFS instances whose names are
            // selected are kept.
            val igfss = nodeIds.flatMap(key => igfsMap.get(key)).flatten.filter(g => selectedIgfss.contains(g.getName))

            y = metric(aggregateMetrics(igfss))
        })

        new ChartPoint(x, y)
    }

    /**
     * Data points getter.
     *
     * @param min Minimal x value.
     * @param max Maximum x value.
     */
    @impl def rangePoints(min: Double, max: Double) = {
        assert(max >= min)

        val hist = VisorGuiModel.cindy.igfsHistoryByTime

        // Sized to the whole history as an upper bound, since filtering can only drop entries.
        val buf = new ArrayBuffer[Chartable](hist.size)

        hist.foreach(h => {
            val (x, igfsMap) = h
            
            // Both ends of the range are inclusive, so points exactly at min or max are kept.
            if (x >= min && x <= max) {
                val igfss = nodeIds.flatMap(key => igfsMap.get(key)).flatten.filter(g => selectedIgfss.contains(g.getName))

                val y = metric(aggregateMetrics(igfss))

                buf += new ChartPoint(x.toDouble, y.toDouble)
            }
        })

        buf
    }
}
