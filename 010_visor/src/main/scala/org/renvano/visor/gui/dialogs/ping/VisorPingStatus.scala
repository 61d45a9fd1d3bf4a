/*
 * The three states a ping row can be in; PENDING is the starting state.
 */
package org.renvano.visor.gui.dialogs.ping

/**
 * Ping status enum.
 */
private[ping] object VisorPingStatus extends Enumeration {
    type VisorPingStatus = Value

    val PENDING = Value("PENDING")
    val SUCCESS = Value("SUCCESS")
    val FAILED = Value("FAILED")
}
