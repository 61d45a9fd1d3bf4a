package org.renvano.visor.gui.nodes

/**
 * Node OS info.
 */
class VisorNodeOS(val name: String, val icon: String) {}
