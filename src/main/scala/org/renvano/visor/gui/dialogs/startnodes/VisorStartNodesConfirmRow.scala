package org.renvano.visor.gui.dialogs.startnodes

/**
 * Model representing single row in "Start Nodes Confirmation" frame.
 */
case class VisorStartNodesConfirmRow(
    /** Host to start nodes on. */
    host: String,
    /** Number of already running nodes on this host. */
    running: Int,
    /** Number of new start nodes. */
    toStart: Int
)
