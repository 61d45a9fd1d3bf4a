/*
 * Two named values, Back and Forward, used to give a direction.
 */
package org.renvano.visor.gui.common

/**
 * Direction type.
 */
object VisorDirection extends Enumeration {
    type VisorDirectionEnum = Value

    val BACK = Value("Back")
    val FORWARD = Value("Forward")
}
