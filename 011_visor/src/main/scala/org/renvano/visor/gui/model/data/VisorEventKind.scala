/*
 * Enumerates three event kinds, each named by a short lowercase string.
 */
package org.renvano.visor.gui.model.data

/**
 * Visor event kind.
 */
object VisorEventKind extends Enumeration {
    type VisorEventKind = Value

    val INF = Value("inf")
    val WRN = Value("wrn")
    val ERR = Value("err")
}
