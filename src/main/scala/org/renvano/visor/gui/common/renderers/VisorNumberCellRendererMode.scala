package org.renvano.visor.gui.common.renderers

/**
 * Various visor number cell renderer modes.
 */
object VisorNumberCellRendererMode extends Enumeration {
    /**
     * Alias so callers that import this object's members can use VisorNumberCellRendererMode as a
     * type. Each value's name is the string passed to Value.
     */
    type VisorNumberCellRendererMode = Value

    /** Regular number mode. */
    val NUMBER: Value = Value("Number")

    /** Number mode. Positive values only. */
    val NUMBER_POSITIVE: Value = Value("NumberPositive")

    /** Big number mode. */
    val BIG_NUMBER: Value = Value("BigNumber")

    /** Big number mode. Positive values only. */
    val BIG_NUMBER_POSITIVE: Value = Value("BigNumberPositive")

    /** Percent mode. */
    val PERCENT: Value = Value("Percent")

    /** Percent positive. */
    val PERCENT_POSITIVE: Value = Value("PercentPositive")

    /** Memory mode. */
    val MEMORY: Value = Value("Memory")

    /** Memory and seconds mode. */
    val MEMORY_SPEED: Value = Value("MemorySpeed")

    /** Time mode. */
    val TIME: Value = Value("Time")
}
