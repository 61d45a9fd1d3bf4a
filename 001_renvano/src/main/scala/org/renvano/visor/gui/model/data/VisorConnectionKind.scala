/*
 * Enumerates internal and external connection kinds, whose value names are display strings.
 */
package org.renvano.visor.gui.model.data

/**
 * Connection kind.
 */
object VisorConnectionKind extends Enumeration {
    type VisorConnectionKind = Value

    /** Internal connection. */
    val INTERNAL = Value("Internal")

    /** External connection. */
    val EXTERNAL = Value("External")
}
