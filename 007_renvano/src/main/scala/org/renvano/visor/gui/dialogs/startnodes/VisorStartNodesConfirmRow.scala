package org.renvano.visor.gui.dialogs.startnodes

/**
 * Confirmation row
 */
case class VisorStartNodesConfirmRow(
    host: String,
    running: Int,
    toStart: Int
)
