/*
 * Lists the states of a swap-backup job, where each value's string is its display name.
 */
package org.renvano.visor.gui.tabs.data.swap

/**
 * Status of Swap Backup For Caches.
 */
private[swap] object VisorSwapBackupCachesStatus extends Enumeration {
    type VisorSwapBackupCachesStatus = Value

    val PENDING = Value("PENDING")

    val SUCCESS = Value("SWAPPED")

    val DISABLED = Value("SWAP DISABLED")

    val FAILED = Value("FAILED")
}
