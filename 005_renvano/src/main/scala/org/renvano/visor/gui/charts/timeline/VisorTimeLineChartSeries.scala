package org.renvano.visor.gui.charts.timeline

import org.renvano.visor.gui.charts.VisorChartSeries

/**
 * Timeline chart series.
 */
trait VisorTimeLineChartSeries extends VisorChartSeries {
    /**
     * Formats tool tip based on X and Y values.
     *
     * @return Function taking `x` and `y` value and returning pair of
     *      X and Y tips with correct formatting applied.
     */
    def crosshair: (Double, Double) => (String, String)
}
