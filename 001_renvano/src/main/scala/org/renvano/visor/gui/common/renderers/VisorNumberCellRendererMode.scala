/*
 * Lists the formatting modes VisorNumberCellRenderer switches on. Each value's toString is its
 * given name, so MEMORY_SPEED prints "MemorySpeed".
 */
package org.renvano.visor.gui.common.renderers

/**
 * Format mode.
 */
object VisorNumberCellRendererMode extends Enumeration {
    type VisorNumberCellRendererMode = Value

    val NUMBER = Value("Number")
    val NUMBER_POSITIVE = Value("NumberPositive")
    val BIG_NUMBER = Value("BigNumber")
    val PERCENT = Value("Percent")
    val PERCENT_POSITIVE = Value("PercentPositive")
    val MEMORY = Value("Memory")
    val MEMORY_SPEED = Value("MemorySpeed")
    val TIME = Value("Time")
}
