/*
 * Callback that is told whether the nodes driver is now selected.
 */
package org.renvano.visor.gui.tabs.data

/**
 * Cache driver selection listener.
 */
trait VisorCachesDriverSelectionListener {
    def onDriverChange(nodesDriver: Boolean)
}
