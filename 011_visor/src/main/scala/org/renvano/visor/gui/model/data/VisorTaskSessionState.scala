/*
 * Task session states as an Enumeration; each value's string name is what toString returns and
 * what withName looks up.
 */
package org.renvano.visor.gui.model.data

/**
 * Enum for task session states.
 */
object VisorTaskSessionState extends Enumeration {
    type VisorTaskSessionState = Value

    val STARTED = Value("Started")

    val FINISHED = Value("Finished")

    val TIMEDOUT = Value("Timed Out")

    val FAILED = Value("Failed")

    val UNDEFINED = Value("N/A")
}
