/*
 * Enumerates the three tab states; each value's toString returns the string given to Value.
 */
package org.renvano.visor.gui.tabs

/**
  * Tab states.
  */
object VisorTabState extends Enumeration {
    type VisorTabState = Value

    val ACTIVE = Value("{On:b}")
    val NODE_LEFT = Value("{Node Left:b}")
    val DISCONNECTED = Value("{Disconnected:b}")
}
