/*
 * Names the two sources, events and topology, that trigger data tab updates.
 */
package org.renvano.visor.gui.model.data

/**
 * Visor data tabs update source.
 */
object VisorUpdateSource extends Enumeration {
    type VisorUpdateSource = Value

    val EVENTS = Value("events")
    val TOPOLOGY = Value("top")
}
