/*
 * Lists metrics table columns; each value's toString returns the given name.
 */
package org.renvano.visor.gui.common

/**
 * Columns in metrics table.
 */
object VisorMetricsColumns extends Enumeration {
    type VisorMetricsColumns = Value

    val MIN = Value("Min")
    val AVG = Value("Average")
    val MAX = Value("Max")
}
