/*
 * Enumerates session states; each value's toString is its display label, such as Timed out, with
 * N/A for undefined.
 */
package org.renvano.visor.gui.model.data

/**
 * Enum for task state representation.
 */
object VisorTaskSessionState extends Enumeration {
    type VisorTaskSessionState = Value
    val STARTED = Value("Started")
    val FINISHED = Value("Finished")
    val TIMEDOUT = Value("Timed out")
    val FAILED = Value("Failed")
    val UNDEFINED = Value("N/A")
}
