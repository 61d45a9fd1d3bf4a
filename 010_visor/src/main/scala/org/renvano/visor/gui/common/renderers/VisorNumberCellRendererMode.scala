/*
 * Lists the four formatting modes; the type alias lets callers name the mode type directly.
 */
package org.renvano.visor.gui.common.renderers

/**
 * Number cell renderer mode enum.
 */
object VisorNumberCellRendererMode extends Enumeration {
    type VisorNumberCellRendererMode = Value
    val NUMBER = Value("Number")
    val BIG_NUMBER = Value("BigNumber")
    val PERCENT = Value("Percent")
    val PERCENT_POSITIVE = Value("PercentPositive")
}
