package org.renvano.visor.gui.tabs.data

/**
 * Caches selection listener.
 */
trait VisorCachesSelectionListener {
    /**
     * Callback for caches selection events.
     *
     * @param e Caches selection change event.
     */
    def onCachesSelectionChange(e: VisorCachesSelectionEvent)
}
