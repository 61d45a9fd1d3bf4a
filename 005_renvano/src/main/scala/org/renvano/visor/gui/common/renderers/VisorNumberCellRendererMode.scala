/*
 * Display modes for the number cell renderer; each value carries a string name, and the alias
 * exposes the value type as the mode type.
 */
package org.renvano.visor.gui.common.renderers

/**
 * Interpreted number cell renderer mode.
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
}
