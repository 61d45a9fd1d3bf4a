/*
 * Event severity levels with short lowercase names; declaration order makes INF < WRN < ERR.
 */
package org.renvano.visor.gui.model.data

/**
 * Visor event severity kind.
 */
object VisorEventKind extends Enumeration {
    type VisorEventKind = Value

    /** Info. */
    val INF = Value("inf")

    /** Warning. */
    val WRN = Value("wrn")

    /** Error. */
    val ERR = Value("err")
}
