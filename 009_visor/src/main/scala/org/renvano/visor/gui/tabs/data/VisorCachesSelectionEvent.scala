package org.renvano.visor.gui.tabs.data

/**
 * Trait for cache selection event.
 */
trait VisorCachesSelectionEvent {
    /**
     * @return Selected cache names.
     */
    def cacheNames: Seq[String]

    /**
     * @return Source of event.
     */
    def source: VisorCachesSelector

    /**
     * @return Whether or not empty selection means all caches.
     */
    def emptyAsAll: Boolean
}
