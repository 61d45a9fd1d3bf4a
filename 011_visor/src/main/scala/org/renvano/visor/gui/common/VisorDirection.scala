/*
 * Defines the two navigation directions, each named by its display text.
 */
package org.renvano.visor.gui.common

/**
 * Navigation buttons (back & forward).
 */
object VisorDirection extends Enumeration {
    type VisorDirection = Value
    val BACK = Value("Back")
    val FORWARD = Value("Forward")
}
