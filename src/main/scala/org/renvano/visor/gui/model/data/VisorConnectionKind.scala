/*
 * Enumerates two connection kinds, each printing as its capitalised label.
 */
package org.renvano.visor.gui.model.data

object VisorConnectionKind extends Enumeration {
    type VisorConnectionKind = Value

    val INTERNAL = Value("Internal")
    val EXTERNAL = Value("External")
}
