/*
 * Declares a chart series whose crosshair function maps a point's time and value to a pair of
 * strings for display.
 */
package org.renvano.visor.gui.common.charts.timeline

import org.renvano.visor.gui.common.charts.VisorChartSeries

trait VisorTimeLineChartSeries extends VisorChartSeries {
    /**
     * Returns series data table for given crosshair of the corresponding chart.
     *
     * @return Data table containing series name.
     */
    def crosshair: (Long, Double) => (String, String)
}
