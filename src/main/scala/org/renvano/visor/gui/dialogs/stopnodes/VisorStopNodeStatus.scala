/*
 * Defines the three states a node can have in the stop-nodes table, each named by its own string.
 */
package org.renvano.visor.gui.dialogs.stopnodes

private[stopnodes] object VisorStopNodeStatus extends Enumeration {
    type VisorStopNodeStatus = Value

    val STOPPING = Value("STOPPING")
    val STOPPED = Value("STOPPED")
    val FAILED = Value("FAILED")
}
