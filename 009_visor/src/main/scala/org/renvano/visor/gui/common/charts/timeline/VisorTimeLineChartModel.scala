/*
 * Holds the time line chart's X-axis span, ten minutes by default (10 * 60 * 1000 = 600000 ms),
 * and leaves the Y axis and tool tip format to implementers. By default, filterYAxis passes min
 * and max through unchanged.
 */
package org.renvano.visor.gui.common.charts.timeline

import com.jidesoft.chart.axis.Axis
import java.text.Format
import org.renvano.visor.gui.common.charts.VisorChartModel

/**
 * Time line chart data model.
 */
trait VisorTimeLineChartModel extends VisorChartModel[VisorTimeLineChartSeries] {
    /** X-axis span (in ms.). */
    private var span = 10 * 60 * 1000L

    /** Pair (MIN, MAX) values for % Y axis. */
    val Y_AXIS_PERCENT_PAIR = (0.0, 100.0)

    /**
     * Change X axis span.
     *
     * @param span Span in ms.
     */
    final def adjustXSpan(span: Long) {
        this.span = span

        // Listeners are notified only after the new span is stored, so xSpan already returns it
        // when they run.
        fireModelChanged()
    }

    /**
     * Return X span.
     */
    final def xSpan: Long = span

    /**
     * Returns Y axis.
     */
    def yAxis: Axis

    /**
     * Allow filter y-axis min and max values.
     */
    def filterYAxis(min: Double, max: Double): (Double, Double) = min -> max

    /**
     * Pattern for formatting tool tip values.
     */
    def pointTipFormat: Format
}
