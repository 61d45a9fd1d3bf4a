/*
 * Enumerates telemetry states, whose toString labels are White, Green, Grace and Red.
 */
package org.renvano.visor.gui.model.data

/**
 * Telemetry state enum.
 */
object VisorTelemetryState extends Enumeration {
    type VisorTelemetryState = Value
    val STATE_WHITE = Value("White")
    val STATE_GREEN = Value("Green")
    val STATE_GRACE = Value("Grace")
    val STATE_RED = Value("Red")
}
