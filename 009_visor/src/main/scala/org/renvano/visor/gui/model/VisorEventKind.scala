/*
 * Three named event kinds for Visor events, with lowercase string names.
 */
package org.renvano.visor.gui.model

/**
 * Visor event avatar.
 */
object VisorEventKind extends Enumeration {
    type VisorEventKind = Value
    val FYI = Value("fyi")
    val WTF = Value("wtf")
    val OMG = Value("omg")
}
