package org.renvano.visor.gui.tabs.data.swap

import java.util.UUID

/**
 * Stores swap backup stats message.
 */
private[swap] case class Row(name: String, nid: UUID, ip: String, keys: Int) {
    /** Number evicted keys */
    @volatile var evicted: Int = -1

    /** Number of keys remaining calculate swap backups */
    @volatile var remaining: Int = keys

    /** Swap backup status */
    @volatile var status: VisorSwapBackupCachesStatus.VisorSwapBackupCachesStatus =
        VisorSwapBackupCachesStatus.PENDING

    /**
     * Predicate that check if swap backup process is finished.
     */
    def done(): Boolean = status != VisorSwapBackupCachesStatus.PENDING

    /**
     * Stop calculate swap backup.
     *
     * @param success Successfully swap backup or not.
     * @return `True` if this call was first attempt to finish calculate swap backup.
     */
    def finish(success: Boolean): Boolean = {
        // Only a pending row changes status, so the first result is kept and later calls report
        // false.
        if (status == VisorSwapBackupCachesStatus.PENDING) {
            status = if (success) VisorSwapBackupCachesStatus.SUCCESS else VisorSwapBackupCachesStatus.FAILED

            true
        } else
            false
    }

    /**
     * Disable swap backup calculation for this node.
     */
    def disable() {
        // A row that has already finished keeps its result and is not marked disabled.
        if (status == VisorSwapBackupCachesStatus.PENDING)
            status = VisorSwapBackupCachesStatus.DISABLED
    }

    /**
     * @param col Column index in table.
     * @return Value for table cell specified by row and column indexes.
     */
    def value(col: Int): Any = {
        // Indexes follow the table's column order; any index outside 0 to 5 throws MatchError.
        col match {
            case 0 => name
            case 1 => nid
            case 2 => ip
            case 3 => evicted
            case 4 => remaining
            case 5 => status
        }
    }
}
