/*
 * Provides a chart axis base over Double values that starts from a fixed range and installs the
 * tick calculator its subclass builds. Callers then move the bounds through updateTicks.
 */
package org.renvano.visor.gui.charts.axis

import java.beans.PropertyChangeListener

import com.jidesoft.chart.axis.{TickCalculator, Axis}
import org.renvano.grid.util.scala.impl

/**
 * Visor tick calculator.
 */
abstract class VisorTickCalculator extends TickCalculator[Double] {
    /**
     * Listener registration is ignored, so the calculator never reports property changes.
     */
    @impl def addPropertyChangeListener(p: PropertyChangeListener) {}
    @impl def removePropertyChangeListener(p: PropertyChangeListener) {}
}

/**
 * Visor Axis.
 *
 * @param min Axis minimum value.
 * @param max Axis maximum value.
 */
abstract class VisorAxis(min: Double, max: Double) extends Axis(min, max) {
    assert(min < max)

    // This runs inside the base constructor, so a subclass's createTickCalculator must not rely on
    // its own fields.
    setTickCalculator(createTickCalculator)

    /**
     * Update axis.
     *
     * @param newMin New minimum value.
     * @param newMax New maximum value.
     */
    def updateTicks(newMin: Double, newMax: Double) {
        val r = getRange

        // setRange is called only when a bound actually differs.
        if (newMin != r.minimum() || newMax != r.maximum())
            setRange(newMin, newMax)
    }

    /**
     * Factory method for creating new tick calculator.
     */
    protected def createTickCalculator: VisorTickCalculator
}
