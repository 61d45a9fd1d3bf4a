package org.renvano.visor.gui.tabs.data

/**
 * Caches selection listener.
 */
trait VisorCachesSelectionListener {
    /**
     * Called when current caches selection changed.
     *
     * @param e Caches selection event.
     */
    def onCachesSelectionChange(e: VisorCachesSelectionEvent)
}
