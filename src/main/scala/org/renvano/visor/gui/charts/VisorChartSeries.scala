package org.renvano.visor.gui.charts

import org.renvano.visor.gui.pref.VisorPreferences

/**
 * Generic chart series.
 */
trait VisorChartSeries {
    /**
     * @return Series name.
     */
    def name: String

    /**
     * @return Series style.
     */
    def style: com.jidesoft.chart.style.ChartStyle

    /**
     * @return Tooltip.
     */
    def tooltip: String

    /**
     * @return Latest point in the series.
     */
    def latestPoint: com.jidesoft.chart.model.Chartable

    /**
     * @return Selected property name.
     */
    def selectedPrefName: String

    /** Is series selected. */
    @volatile var selected = VisorPreferences.getBoolProperty(selectedPrefName, true)

    /**
     * Gets series points in given range.
     *
     * @param min From point.
     * @param max To point.
     * @return Series points from given range.
     */
    def rangePoints(min: Double, max: Double): Seq[com.jidesoft.chart.model.Chartable]
}
