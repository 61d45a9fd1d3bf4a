/*
 * Defines three severity levels; declaration order makes INF < WRN < ERR when compared.
 */
package org.renvano.visor.gui.model.data

/**
 * Event kinds.
 */
object VisorEventKind extends Enumeration {
    type VisorEventKind = Value

    val INF = Value("inf")
    val WRN = Value("wrn")
    val ERR = Value("err")
}
