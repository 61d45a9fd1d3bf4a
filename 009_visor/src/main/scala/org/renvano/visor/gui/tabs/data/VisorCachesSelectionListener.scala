package org.renvano.visor.gui.tabs.data

/**
 * Component listener for [[VisorCachesSelector]].
 */
trait VisorCachesSelectionListener {
    /**
     * Selection change handler.
     *
     * @param e Caches selection change.
     */
    def onChange(e: VisorCachesSelectionEvent)
}
