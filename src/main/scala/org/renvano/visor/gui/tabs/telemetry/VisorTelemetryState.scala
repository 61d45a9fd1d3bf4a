/*
 * Four enumeration values for telemetry state, each carrying the display name that toString
 * returns.
 */
package org.renvano.visor.gui.tabs.telemetry

object VisorTelemetryState extends Enumeration {
    type VisorTelemetryState = Value

    val WHITE = Value("White")
    val GREEN = Value("Green")
    val YELLOW = Value("Grace")
    val RED = Value("Red")
}
