package org.renvano.visor.gui.tabs.data

/**
 * Caches selection event.
 */
trait VisorCachesSelectionEvent {
    /**
     * Gets sequence of selected caches.
     */
    def cacheNames: Seq[String]

    /**
     * Gets selection source.
     */
    def source: VisorCachesSelector

    /**
     * Whether or not to treat empty selection as "all caches".
     */
    def emptyAsAll: Boolean
}
