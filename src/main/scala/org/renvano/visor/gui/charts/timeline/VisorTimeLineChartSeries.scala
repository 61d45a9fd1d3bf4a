package org.renvano.visor.gui.charts.timeline

import org.renvano.visor.gui.charts.VisorChartSeries

/**
 * Base class for time series chart.
 */
trait VisorTimeLineChartSeries extends VisorChartSeries {
    /**
     * @return Closure that is used to provide text under mouse cursor.
     *         It takes X and Y values and returns texts to show on X and Y axis.
     */
    def crosshair: (Double, Double) => (String, String)
}
