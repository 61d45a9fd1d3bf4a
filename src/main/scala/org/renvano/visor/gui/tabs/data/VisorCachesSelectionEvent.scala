package org.renvano.visor.gui.tabs.data

/**
 * Caches selection event.
 */
trait VisorCachesSelectionEvent {
    /**
     * Name of selected caches. If empty selection is currently empty.
     */
    def cacheNames: Seq[String]

    /**
     * Source of selection change.
     */
    def source: VisorCachesSelector

    /**
     * If `true` then empty selection should be treated as selection of all caches.
     */
    def emptyAsAll: Boolean
}
