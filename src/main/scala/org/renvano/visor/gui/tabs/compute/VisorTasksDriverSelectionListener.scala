package org.renvano.visor.gui.tabs.compute

/**
 * Listener for selection driver changes.
 */
trait VisorTasksDriverSelectionListener {
    /**
     * Handler for selection driver changes.
     *
     * @param isNodesSelectionDriver Flag driver type.
     */
    def onDriverChange(isNodesSelectionDriver: Boolean)
}
