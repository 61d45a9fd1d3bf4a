/*
 * Enumerates three telemetry update sources, each named by a lowercase string that toString
 * returns.
 */
package org.renvano.visor.gui.model

/**
 * Telemetry update sources.
 */
object VisorUpdateSource extends Enumeration {
    type VisorUpdateSource = Value

    val EVENTS = Value("events")
    val TOP = Value("top")
    val FS = Value("fs")
}
