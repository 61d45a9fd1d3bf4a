/*
 * Names the two connection kinds, each shown by its display string.
 */
package org.renvano.visor.gui.model.data

/**
  * Kinds of connection.
  */
object VisorConnectionKind extends Enumeration {
    type VisorConnectionKind = Value

    val INTERNAL = Value("Internal")
    val EXTERNAL = Value("External")
}
