/*
 * The three states of a node restart; RESTARTING is the in-progress state.
 */
package org.renvano.visor.gui.dialogs.restartnodes

/**
 * Enum for restart node status.
 */
private[restartnodes] object VisorRestartNodeStatus extends Enumeration {
    type VisorRestartNodeStatus = Value

    val RESTARTING = Value("RESTARTING")
    val RESTARTED = Value("RESTARTED")
    val FAILED = Value("FAILED")
}
