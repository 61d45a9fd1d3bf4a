/*
 * Base model for time-line charts, whose X-axis span in milliseconds starts at ten minutes and
 * sits in a volatile field so other threads see updates. adjustXSpan stores a new span and then
 * fires a model change. Subclasses supply the preference names and Y axis, and can narrow the Y
 * range through filterYAxis.
 */
package org.renvano.visor.gui.charts.timeline

import org.renvano.visor.gui.charts.{VisorChartDefaults, VisorChartModel}
import org.renvano.visor.gui.charts.axis.VisorAxis

/**
 * TimeLine chart model.
 */
trait VisorTimeLineChartModel extends VisorChartModel[VisorTimeLineChartSeries] {
    /**
     * @return Model preferences name.
     */
    def prefName: String

    /**
     * @return Span preference name.
     */
    def spanPrefName: String

    /**
     * @return X axis span.
     */
    final def xSpan: Long = span

    /** Span to show for X axis. */
    @volatile private[this] var span = VisorChartDefaults.DFLT_SPAN

    /** Range to be used with charts that used [0, 100] percent Y axis. */
    final protected val Y_AXIS_0_TO_100_PERCENT_RANGE = (0d, 100d)

    /**
     * Sets span for X axis.
     *
     * @param span Span to show on X axis.
     */
    final def adjustXSpan(span: Long) {
        this.span = span

        // This runs after the store, so listeners that read xSpan see the new span.
        fireModelChanged()
    }

    /**
     * @return Y axis.
     */
    def yAxis: VisorAxis

    /**
     * This method allows coerce Y axis range and/or remove outliers.
     *
     * @param min Y axis minimum.
     * @param max Y axis maximum.
     * @return Updated minimum and maximum for Y axis.
     */
    def filterYAxis(min: Double, max: Double): (Double, Double) = (min, max)
}
