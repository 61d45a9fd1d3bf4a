/*
 * Three named selection modes, NONE, SINGLE and MULTIPLE, with a type alias for their values.
 */
package org.renvano.visor.gui.common.table

/**
 * Visor table selection mode enumeration.
 */
object VisorTableSelectionMode extends Enumeration {
    type VisorTableSelectionMode = Value
    val NONE = Value("NONE")
    val SINGLE = Value("SINGLE")
    val MULTIPLE = Value("MULTIPLE")
}
