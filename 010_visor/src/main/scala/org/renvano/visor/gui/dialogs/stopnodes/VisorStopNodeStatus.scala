/*
 * Three states of stopping a node; STOPPING is the only one that later changes.
 */
package org.renvano.visor.gui.dialogs.stopnodes

private[stopnodes] object VisorStopNodeStatus extends Enumeration {
    type VisorStopNodeStatus = Value

    val STOPPING = Value("STOPPING")
    val STOPPED = Value("STOPPED")
    val FAILED = Value("FAILED")
}
