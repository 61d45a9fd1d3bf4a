/*
 * Enumerates cache load states, which the load renderer maps to animated, ok or error icons.
 */
package org.renvano.visor.gui.tabs.data.load

/**
 * Status for cache load process.
 */
private[load] object VisorLoadCachesStatus extends Enumeration {
    type VisorLoadCachesStatus = Value

    val PENDING = Value("PENDING")
    /**
     * Its toString is LOADED rather than SUCCESS.
     */
    val SUCCESS = Value("LOADED")
    val FAILED = Value("FAILED")
}
