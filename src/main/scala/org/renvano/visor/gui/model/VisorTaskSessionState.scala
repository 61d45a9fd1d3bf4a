/*
 * Enumerates task session states, each carrying its display label.
 */
package org.renvano.visor.gui.model

/**
 * Task session state.
 */
object VisorTaskSessionState extends Enumeration {
    type VisorTaskSessionState = Value

    /**
     * Only STARTED makes VisorTaskSession.running report started minus finished jobs; other states
     * give zero.
     */
    val STARTED = Value("Started")
    val FINISHED = Value("Finished")
    val TIMEDOUT = Value("Timed out")
    val FAILED = Value("Failed")
    val UNDEFINED = Value("N/A")
}
