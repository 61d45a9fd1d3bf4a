package org.renvano.visor.gui.model.data

/**
 * Task session state.
 */
object VisorTaskSessionState extends Enumeration {
    /**
     * This alias lets callers use VisorTaskSessionState.VisorTaskSessionState as the state type.
     */
    type VisorTaskSessionState = Value

    /** Started task. */
    val STARTED = Value("Started")

    /** Successfully finished task. */
    val FINISHED = Value("Finished")

    /** Timed out task. */
    val TIMEDOUT = Value("Timed out")

    /** Failed task. */
    val FAILED = Value("Failed")

    /** Undefined task state. */
    val UNDEFINED = Value("N/A")
}
