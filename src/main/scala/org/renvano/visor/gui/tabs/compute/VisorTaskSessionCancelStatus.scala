/*
 * Enumeration of a task session's three cancellation states: not cancelled, request sent, and
 * processed on all nodes.
 */
package org.renvano.visor.gui.tabs.compute

/**
 * Task session cancellation status.
 */
object VisorTaskSessionCancelStatus extends Enumeration {
    /**
     * Alias so callers can name the state type directly.
     */
    type VisorTaskSessionCancelStatus = Value

    /** Task session is not cancelled. */
    val NONE = Value("None")

    /** Task session cancellation request has been sent. */
    val REQUESTED = Value("Requested")

    /** Task session cancellation request processed on all nodes. */
    val PROCESSED = Value("Processed")
}
