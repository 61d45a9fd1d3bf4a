/*
 * Defines three table selection modes as Enumeration values, each named by its identifier.
 */
package org.renvano.visor.gui.common.table

/**
 * Selection mode.
 */
object VisorTableSelectionMode extends Enumeration {
    /**
     * Alias lets callers name the mode type rather than writing Value.
     */
    type VisorTableSelectionMode = Value

    val NONE = Value("NONE")
    val SINGLE = Value("SINGLE")
    val MULTIPLE = Value("MULTIPLE")
}
