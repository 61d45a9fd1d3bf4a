/*
 * Enumerates the two navigation directions, back and forward.
 */
package org.renvano.visor.gui.common

/**
 * Direction.
 */
object VisorDirection extends Enumeration {
    type VisorDirection = Value

    val BACK = Value("Back")
    val FORWARD = Value("Forward")
}
