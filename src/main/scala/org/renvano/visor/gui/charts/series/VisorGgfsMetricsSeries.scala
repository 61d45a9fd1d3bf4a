/*
 * Builds time-line chart points for one GGFS metric, averaged over the selected GGFS names.
 * latestPoint makes a single point from the model's latest snapshot, and rangePoints makes a point
 * per history entry inside a time window. Both extract the value with the metric function and
 * average only positive values. crosshair formats a hovered point with the time formatter and
 * tipValue.
 */
package org.renvano.visor.gui.charts.series

import com.jidesoft.chart.model.{ChartPoint, Chartable}
import com.jidesoft.chart.style.ChartStyle
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.charts.VisorChartDefaults._
import org.renvano.visor.gui.charts.timeline.VisorTimeLineChartSeries
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.model.data.VisorGgfsMetrics

/**
 * Ggfs metrics chart series.
 */
class VisorGgfsMetricsSeries(
    @impl val name: String,
    @impl val tooltip: String,
    @impl val style: ChartStyle,
    override val selectedPrefName: String,
    private[this] val selectedGgfss: Seq[String],
    private[this] val tipValue: (Double) => String,
    private[this] val metric: (VisorGgfsMetrics) => Long
) extends VisorTimeLineChartSeries {
    assert(name != null)
    assert(tooltip != null)
    assert(style != null)
    assert(selectedGgfss != null)
    assert(tipValue != null)
    assert(metric != null)

    /**
     * x is truncated to a Long before time formatting; y goes to tipValue unchanged.
     */
    @impl def crosshair: (Double, Double) => (String, String) = (x: Double, y: Double) => {
        (formatTipTime(x.asInstanceOf[Long]), tipValue(y))
    }

    @impl def latestPoint: Chartable = {
        // x ends as the largest timestamp of any entry, while y and cnt accumulate across every
        // entry, so one average covers all of them.
        var x = 0L
        var y = 0L

        var cnt = 0

        VisorGuiModel.cindy.ggfsLastMetrics foreach(hist => {
            x = math.max(x, hist._1)

            val ggfsSeq = hist._2

            selectedGgfss.foreach(ggfsName =>
                ggfsSeq.values.flatten.find(_.name == ggfsName) match {
                    case None =>
                    case Some(ggfs) =>
                        val m = metric(ggfs.metrics)

                        // Zero or negative values are skipped, so they neither add to the sum nor
                        // lower the average; values 6, 0, 3 give 9 / 2 = 4.
                        if (m > 0) {
                            y += m

                            cnt += 1
                        }
                }
            )
        })

        // Long division truncates; with no positive value the point is (x, 0), and with no entries
        // it is (0, 0).
        new ChartPoint(x, if (cnt > 0) y / cnt else 0)
    }

    @impl def rangePoints(min: Double, max: Double): IndexedSeq[Chartable] = {
        // It is ok if range is empty.
        assert(max >= min)

        var seq = IndexedSeq.empty[Chartable]

        val hist = VisorGuiModel.cindy.ggfsHistoryByTime

        // The whole loop is passed to hist.read as one closure.
        hist.read(() => {
            hist.foreach(kv => {
                val x = kv._1
                val ggfsSeq = kv._2

                // Both bounds are inclusive, so an empty window yields an empty sequence.
                if (x >= min && x <= max) {
                    var y = 0L

                    var cnt = 0

                    selectedGgfss.foreach(ggfsName =>
                        ggfsSeq.values.flatten.find(_.name == ggfsName) match {
                            case None =>
                            case Some(ggfs) =>
                                val m = metric(ggfs.metrics)

                                if (m > 0) {
                                    y += m

                                    cnt += 1
                                }
                        }
                    )

                    // The average is truncated in Long before conversion to Double, as in
                    // latestPoint.
                    seq = seq :+ new ChartPoint(x.asInstanceOf[Double], (if (cnt > 0) y / cnt else 0).asInstanceOf[Double])
                }
            })
        })

        seq
    }
}
