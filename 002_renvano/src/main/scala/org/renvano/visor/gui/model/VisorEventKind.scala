/*
 * Enumeration of three event kinds, each named by lowercase string.
 */
package org.renvano.visor.gui.model

/**
 * Event kind.
 */
object VisorEventKind extends Enumeration {
    type VisorEventKind = Value
    val FYI = Value("fyi")
    val WTF = Value("wtf")
    val OMG = Value("omg")
}
