/*
 * Names the three states a node's cell in the restart table can hold: in progress, restarted or
 * failed.
 */
package org.renvano.visor.gui.dialogs.restartnodes

/**
 * Statuses for cell in restart nodes table
 */
private[restartnodes] object VisorRestartNodeStatus extends Enumeration {
    type VisorRestartNodeStatus = Value
    val RESTARTING = Value("RESTARTING")
    val RESTARTED = Value("RESTARTED")
    val FAILED = Value("FAILED")
}
