/*
 * Builds chart points for a timeline series by averaging one caller-supplied GGFS metric over the
 * selected GGFS names. latestPoint reads the model's latest metrics, while rangePoints walks the
 * stored history under its mutex and emits one point per timestamp inside the requested bounds.
 * Both skip names missing from a snapshot and metric values that are not positive, so a point's y
 * is the integer mean of positive values only, or 0 when there are none.
 */
package org.renvano.visor.gui.charts.series

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.charts.VisorChartDefaults._
import org.renvano.visor.gui.charts.timeline.VisorTimeLineChartSeries
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.model.data.VisorGgfsMetrics
import com.jidesoft.chart.model.{ChartPoint, Chartable}
import com.jidesoft.chart.style.ChartStyle

/**
 * GGFS metrics series.
 *
 * @param name Series name.
 * @param tooltip Series tooltip.
 * @param style Style.
 * @param selectedPrefName Property name to save selected state.
 * @param selectedGgfss Currently selected GGFS names.
 * @param tipValue Function that converts value to string for tooltip.
 * @param metric Function that extract y value from GGFS metrics.
 */
class VisorGgfsMetricsSeries(
    @impl val name: String,
    @impl val tooltip: String,
    @impl val style: ChartStyle,
    override val selectedPrefName: String,
    selectedGgfss: Seq[String],
    tipValue: (Double) => String,
    metric: (VisorGgfsMetrics) => Long
    ) extends VisorTimeLineChartSeries {
    assert(name != null)
    assert(tooltip != null)
    assert(style != null)
    assert(selectedGgfss != null)
    assert(tipValue != null)
    assert(metric != null)

    /**
     * Tooltip pair: x as a formatted time, y through the caller's tipValue formatter.
     */
    @impl def crosshair = (x: Double, y: Double) => (formatTipTime(x.toLong), tipValue(y))

    @impl def latestPoint: Chartable = {
        // x becomes the largest timestamp among all latest entries; y and cnt accumulate across
        // every entry and selected name together, not per entry.
        var x = 0L
        var y = 0L
        var cnt = 0

        VisorGuiModel.cindy.ggfsLastMetrics.foreach(hist => {
            x = math.max(x, hist._1)

            val ggfsSeq = hist._2

            selectedGgfss.foreach(name => {
                val ggfs = ggfsSeq.find(_.name == name)

                ggfs match {
                    case None => // No-op.
                    case Some(ggfs) =>
                        val m = metric(ggfs.metrics)

                        // Zero or negative readings are left out of both sum and count, so values
                        // 10, 0, 30 average to 20, not 13.
                        if (m > 0) {
                            y += m

                            cnt += 1
                        }
                }
            })
        })

        // Long division truncates: values 40 and 25 give 65 / 2 = 32.
        new ChartPoint(x, if (cnt > 0) y / cnt else 0)
    }

    @impl def rangePoints(min: Double, max: Double): IndexedSeq[Chartable] = {
        assert(max >= min)

        var seq: IndexedSeq[Chartable] = IndexedSeq.empty[Chartable]

        val hist = VisorGuiModel.cindy.ggfsHistoryByTime

        // Holding the history's mutex keeps writers that use the same lock from changing it during
        // the walk.
        hist.mutex.synchronized {
            hist.foreach(h => {
                val x = h._1

                val ggfsSeq = h._2

                // Both bounds are inclusive; if no timestamp falls inside them, the result is
                // empty.
                if (x >= min && x <= max) {
                    var y = 0L
                    var cnt = 0

                    selectedGgfss.foreach(name => {
                        val ggfs = ggfsSeq.find(_.name == name)

                        ggfs match {
                            case None => // No-op.
                            case Some(ggfs) =>
                                val m = metric(ggfs.metrics)

                                if (m > 0) {
                                    y += m

                                    cnt += 1
                                }
                        }
                    })

                    // A timestamp with no positive values still yields a point, at y = 0.
                    seq :+= new ChartPoint(x, if (cnt > 0) y / cnt else 0)
                }
            })
        }

        seq
    }
}
