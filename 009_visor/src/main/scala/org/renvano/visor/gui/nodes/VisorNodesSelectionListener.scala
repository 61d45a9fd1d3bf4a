package org.renvano.visor.gui.nodes

/**
 * Listener for nodes selection change.
 */
trait VisorNodesSelectionListener {
    /**
     * Fired when node selection changes.
     *
     * @param evt Event with selection information.
     */
    def onChange(evt: VisorNodesSelectionEvent)
}
