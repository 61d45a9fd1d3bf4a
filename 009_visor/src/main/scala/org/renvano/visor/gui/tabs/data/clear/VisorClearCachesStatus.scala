/*
 * The three states a clearing row can be in: pending, cleared or failed.
 */
package org.renvano.visor.gui.tabs.data.clear

/**
 * Clearing status enumeration.
 */
private[clear] object VisorClearCachesStatus extends Enumeration {
    type VisorClearCachesStatus = Value

    val PENDING = Value("PENDING")
    /**
     * Its displayed name is CLEARED, not SUCCESS.
     */
    val SUCCESS = Value("CLEARED")
    val FAILED = Value("FAILED")
}
