/*
 * Node telemetry states as an Enumeration; each value's string name serves toString and withName
 * lookups.
 */
package org.renvano.visor.gui.model.data

/**
 * Enum for node telemetry state.
 */
object VisorTelemetryState extends Enumeration {
    type VisorTelemetryState = Value

    val STATE_WHITE = Value("White")

    val STATE_GREEN = Value("Green")

    val STATE_GRACE = Value("Grace")

    val STATE_RED = Value("Red")
}
