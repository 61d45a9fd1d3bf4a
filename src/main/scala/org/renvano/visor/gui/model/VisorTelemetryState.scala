/*
 * Enumerates four telemetry states, each carrying its display name as the Value string that
 * toString returns.
 */
package org.renvano.visor.gui.model

/**
 * Telemetry state.
 */
object VisorTelemetryState extends Enumeration {
    type VisorTelemetryState = Value

    val STATE_WHITE = Value("White")
    val STATE_GREEN = Value("Green")
    val STATE_GRACE = Value("Grace")
    val STATE_RED = Value("Red")
}
