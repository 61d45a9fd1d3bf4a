/*
 * A time-line series that also maps two doubles to two crosshair label strings.
 */
package org.renvano.visor.gui.common.charts.timeline

import org.renvano.visor.gui.common.charts.VisorChartSeries

trait VisorTimeLineChartSeries extends VisorChartSeries {
    def crosshair: (Double, Double) => (String, String)
}
