package org.renvano.visor.gui.nodes

/**
 * Defines callback for nodes selection change listener.
 */
trait VisorNodesSelectionListener {
    /**
     * Called when nodes selection is changed.
     *
     * @param e Nodes selection change event.
     */
    def onNodesSelectionChange(e: VisorNodesSelectionEvent)
}
