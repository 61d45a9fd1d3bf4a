/*
 * Holds the X-axis span of a timeline chart, ten minutes by default, in a volatile field so reads
 * from other threads see the latest value. Subclasses supply the Y axis and point tip format, and
 * may override the Y-range filter, which by default returns its bounds unchanged.
 */
package org.renvano.visor.gui.charts.timeline

import org.renvano.visor.gui.charts.VisorChartModel
import com.jidesoft.chart.axis.Axis
import java.text.Format

/**
 * Timeline chart model.
 */
trait VisorTimeLineChartModel extends VisorChartModel[VisorTimeLineChartSeries] {
    /** X-axis span in milliseconds. */
    @volatile private[this] var span = 10 * 60 * 1000L

    final def xSpan = span

    final protected val Y_AXIS_PERCENT_PAIR = Pair(0d, 100d)

    /**
     * Changes chart X-axis span.
     *
     * @param span New chart span.
     */
    final def adjustXSpan(span: Long) {
        this.span = span

        // Listeners are notified only after the span is stored, so a listener reading xSpan sees
        // the new value.
        fireModelChanged()
    }

    /**
     * Gets Y-axis for this model.
     */
    def yAxis: Axis

    /**
     * Filters Y-axis.
     *
     * @param min Y-axis minimum value.
     * @param max Y-axis maximum value.
     * @return `Y-axis` values filter.
     */
    def filterYAxis(min: Double, max: Double): Pair[Double, Double] =
        (min, max)

    /**
     * Gets tip format for main chart points.
     *
     * @return Format.
     */
    def pointTipFormat: Format
}
