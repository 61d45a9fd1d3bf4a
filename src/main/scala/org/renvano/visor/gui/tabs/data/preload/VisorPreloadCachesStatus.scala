/*
 * Defines four preload states with ids 0 to 3 in declaration order, and SUCCESS and UNSUPPORTED
 * print names that differ from their identifiers.
 */
package org.renvano.visor.gui.tabs.data.preload

/**
 * Caches preloading status enum.
 */
private[preload] object VisorPreloadCachesStatus extends Enumeration {
    type VisorPreloadCachesStatus = Value

    val PENDING = Value("PENDING")
    val SUCCESS = Value("PRELOADED")
    val UNSUPPORTED = Value("PRELOADING UNSUPPORTED")
    val FAILED = Value("FAILED")
}
