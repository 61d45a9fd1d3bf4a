/*
 * Enumerates the table selection modes NONE, SINGLE and MULTIPLE, each with its own string name.
 */
package org.renvano.visor.gui.common.table

/**
 * Table selection modes.
 */
object VisorTableSelectionMode extends Enumeration {
    type VisorTableSelectionMode = Value

    val NONE = Value("NONE")
    val SINGLE = Value("SINGLE")
    val MULTIPLE = Value("MULTIPLE")
}
