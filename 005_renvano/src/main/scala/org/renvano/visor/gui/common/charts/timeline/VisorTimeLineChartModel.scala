/*
 * Holds the X-axis span of a time-line chart, in milliseconds and ten minutes by default. Changing
 * it through adjustXSpan notifies model listeners.
 */
package org.renvano.visor.gui.common.charts.timeline

import com.jidesoft.chart.axis.Axis
import org.renvano.visor.gui.common.charts.VisorChartModel
import java.text.Format

trait VisorTimeLineChartModel extends VisorChartModel[VisorTimeLineChartSeries] {
    @volatile private[this] var span: Long = 10 * 60 * 1000 // span is 10 min.

    final def xSpan = span

    final protected val Y_AXIS_PERCENT_PAIR = Pair(0.0, 100.0)

    final def adjustXSpan(span: Long) {
        this.span = span

        fireModelChanged()
    }

    def yAxis: Axis

    /**
     * This default passes the Y bounds through unchanged. Implementations may override it.
     */
    def filterYAxis(min: Double, max: Double) = (min, max)

    def pointTipFormat: Format
}
