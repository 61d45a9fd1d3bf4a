package org.renvano.visor.gui.charts.axis

import com.jidesoft.chart.axis.Axis

/**
 * `Visor` specified axis with externally customizable ticks calculator.
 *
 * @param min Axis min value.
 * @param max Axis max value.
 */
abstract class VisorAxis(min: Double, max: Double) extends Axis(min, max) {
    assert(min < max)

    protected def createTickCalculator: VisorTickCalculator

    // Runs in the superclass constructor, before any subclass fields are initialized.
    setTickCalculator(createTickCalculator)

    def updateTicks(newMin: Double, newMax: Double) {
        val r = getRange

        // Calling setRange only when a bound changes avoids redundant range updates.
        if (newMin != r.minimum || newMax != r.maximum)
            setRange(newMin, newMax)
    }
}
