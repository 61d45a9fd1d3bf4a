/*
 * Builds time-line chart points that average one GGFS metric over the selected GGFS names. Both
 * point methods sum only positive metric values and divide by how many contributed, so absent
 * names and zero or negative readings don't lower the mean. latestPoint scans the latest metrics
 * snapshot, while rangePoints walks the timestamped history while holding its mutex.
 */
package org.renvano.visor.gui.charts.series

import com.jidesoft.chart.model.{ChartPoint, Chartable}
import com.jidesoft.chart.style.ChartStyle
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.charts.VisorChartDefaults
import org.renvano.visor.gui.common.charts.timeline.VisorTimeLineChartSeries
import org.renvano.visor.gui.model.{VisorGgfsMetrics, VisorGuiModel}

/**
 * TimeLine chart series for GGFS metrics data.
 *
 * @param name Series name.
 * @param tooltip Series tooltip.
 * @param style Series style.
 * @param selectedGgfss Selected GGFSs.
 * @param tipValue Tooltip value function.
 * @param metric Metric to get series by.
 *
 */
class VisorGgfsMetricsChartSeries(
    val name: String,
    val tooltip: String,
    val style: ChartStyle,
    selectedGgfss: Seq[String],
    tipValue: (Double) => String,
    metric: (VisorGgfsMetrics) => Long
)
    extends VisorTimeLineChartSeries {
    assert(name != null)
    assert(tooltip != null)
    assert(style != null)
    assert(selectedGgfss != null)
    assert(tipValue != null)
    assert(metric != null)

    /**
     * The x value is a timestamp, formatted as a time; the y value is passed to the caller's
     * tooltip formatter.
     */
    @impl def crosshair = (x: Double, y: Double) => {
        (VisorChartDefaults.formatTipTime(x.toLong), tipValue(y))
    }

    @impl def latestPoint: Chartable = {
        // Starting at -1 lets any snapshot timestamp replace it, so with no snapshots the point
        // sits at x = -1.
        var x: Long = -1
        var y: Long = 0
        var cnt: Int = 0

        for (hist <- VisorGuiModel.cindy.ggfsLastMetrics) {
            val ts = hist._1
            val ggfsSeq = hist._2

            x = math.max(x, ts)

            for (ggfsName <- selectedGgfss)
                ggfsSeq.find(_.name == ggfsName) match {
                    case Some(ggfs) =>
                        val m = metric(ggfs.metrics)

                        if (m > 0) {
                            y += m
                            cnt += 1
                        }
                    case None => // No-op.
                }
        }

        // Integer division: readings 5 and 6 give y = 11, cnt = 2, point 5; with no contributors y
        // is 0.
        new ChartPoint(x, if (cnt == 0) 0 else y / cnt)
    }

    @impl def rangePoints(min: Double, max: Double) = {
        // Callers must pass an ordered window.
        assert(max >= min)

        var seq = IndexedSeq.empty[Chartable]

        val hist = VisorGuiModel.cindy.ggfsHistoryByTime

        // Has to be thread-safe. To iterate over history.
        hist.mutex.synchronized {
            for (h <- hist) {
                val x = h._1
                val ggfsSeq = h._2

                // Both bounds are inclusive.
                if (x >= min && x <= max) {
                    var y: Long = 0
                    var cnt: Int = 0

                    for (ggfsName <- selectedGgfss)
                        ggfsSeq.find(_.name == ggfsName) match {
                            case Some(ggfs) =>
                                val m: Long = metric(ggfs.metrics)

                                if (m > 0) {
                                    y += m
                                    cnt += 1
                                }
                            case None => // No-op.
                        }

                    // Every in-range entry yields a point, even one with no matching GGFS (y = 0),
                    // in history iteration order.
                    seq :+= new ChartPoint(x, if (cnt == 0) 0 else y / cnt)
                }
            }
        }

        seq
    }
}
