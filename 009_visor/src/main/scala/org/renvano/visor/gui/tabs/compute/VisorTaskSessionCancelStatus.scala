/*
 * Names the three cancel states a task session row can show, each value displaying as a readable
 * label.
 */
package org.renvano.visor.gui.tabs.compute

/**
 * ==Overview==
 * Visor GUI task session cancel status enumeration.
 *
 */
object VisorTaskSessionCancelStatus extends Enumeration {
    type VisorTaskSessionCancelStatus = Value

    val NONE = Value("None")
    val REQUESTED = Value("Requested")
    val PROCESSED = Value("Processed")
}
