/*
 * Lists swap backup states; toString returns the string passed to Value, not the identifier, so
 * SUCCESS prints as SWAPPED.
 */
package org.renvano.visor.gui.tabs.data.swap

/**
 * Enum for swap backup caches status.
 */
private[swap] object VisorSwapBackupCachesStatus extends Enumeration {
    type VisorSwapBackupCachesStatus = Value

    val PENDING = Value("PENDING")
    val SUCCESS = Value("SWAPPED")
    val DISABLED = Value("SWAP DISABLED")
    val FAILED = Value("FAILED")
}
