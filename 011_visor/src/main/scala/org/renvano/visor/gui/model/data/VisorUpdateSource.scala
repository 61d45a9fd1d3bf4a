package org.renvano.visor.gui.model.data

/**
 * Source for update/snapshot.
 */
object VisorUpdateSource extends Enumeration {
    /**
     * Alias lets callers name the value type as VisorUpdateSource, not Value.
     */
    type VisorUpdateSource = Value

    /**
     * Update initiated by events fetch / processing.
     */
    val EVENTS = Value("events")

    /**
     * Update initiated by topology snapshot.
     */
    val TOPOLOGY = Value("top")
}
