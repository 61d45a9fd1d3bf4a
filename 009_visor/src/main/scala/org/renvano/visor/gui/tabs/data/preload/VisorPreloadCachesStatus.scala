/*
 * The four states of a preload row; each value's display string can differ from its name, for
 * example SUCCESS shows as "PRELOADED".
 */
package org.renvano.visor.gui.tabs.data.preload

/**
 * Preload caches status enumeration.
 */
private[preload] object VisorPreloadCachesStatus extends Enumeration {
    type VisorPreloadCachesStatus = Value

    val PENDING = Value("PENDING")
    val SUCCESS = Value("PRELOADED")
    val UNSUPPORTED = Value("PRELOADING UNSUPPORTED")
    val FAILED = Value("FAILED")
}
