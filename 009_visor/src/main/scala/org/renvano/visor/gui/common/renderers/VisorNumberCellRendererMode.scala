/*
 * Lists the formatting modes the number renderer switches on, each value carrying a readable name.
 */
package org.renvano.visor.gui.common.renderers

/**
 * Mode for number renderer.
 */
object VisorNumberCellRendererMode extends Enumeration {
    /**
     * The alias lets callers name the mode type directly.
     */
    type VisorNumberCellRendererMode = Value

    val NUMBER = Value("Number")
    val BIG_NUMBER = Value("BigNumber")
    val PERCENT = Value("Percent")
    val PERCENT_POSITIVE = Value("PercentPositive")
    val MEMORY = Value("Memory")
    val MEMORY_SPEED = Value("MemorySpeed")
}
