package org.renvano.visor.gui.model

/**
 * Resolved host name with host name resolved status.
 */
case class VisorHostName(
    resolved: Boolean,
    name: String
)
