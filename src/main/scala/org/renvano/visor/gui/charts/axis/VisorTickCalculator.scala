/*
 * Base tick calculator whose listener registration does nothing, so subclasses only have to supply
 * calculateTicks for a given range.
 */
package org.renvano.visor.gui.charts.axis

import java.beans.PropertyChangeListener

import com.jidesoft.chart.axis.TickCalculator

import org.apache.ignite.internal.util.scala.impl

/**
 * Visor-specific chart tick calculator.
 */
abstract class VisorTickCalculator extends TickCalculator[Double] {
    /**
     * Listeners are dropped, so no property change is ever reported.
     */
    @impl def addPropertyChangeListener(p: PropertyChangeListener) {
        // No-op.
    }

    @impl def removePropertyChangeListener(p: PropertyChangeListener) {
        // No-op.
    }
}
