/*
 * Defines three clearing states, and toString returns the given names, such as CLEARED for
 * SUCCESS.
 */
package org.renvano.visor.gui.tabs.data.clear

/**
 * Caches clearing status enum.
 */
private[clear] object VisorClearCachesStatus extends Enumeration {
    type VisorClearCachesStatus = Value

    val PENDING = Value("PENDING")
    val SUCCESS = Value("CLEARED")
    val FAILED = Value("FAILED")
}
