package org.renvano.visor.gui.nodes

/**
 * Node OS information holder.
 */
class VisorNodeOS(
    /** OS name. */
    val name: String,
    /** OS icon. */
    val icon: String
)
