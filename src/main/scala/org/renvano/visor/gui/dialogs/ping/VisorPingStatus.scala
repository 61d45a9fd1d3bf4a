/*
 * Names the three states a node's cell in the ping table can hold.
 */
package org.renvano.visor.gui.dialogs.ping

/**
 * Statuses for cell in ping nodes table
 */
private[ping] object VisorPingStatus extends Enumeration {
    type VisorPingStatus = Value
    val PENDING = Value("PENDING")
    val SUCCESS = Value("SUCCESS")
    val FAILED = Value("FAILED")
}
