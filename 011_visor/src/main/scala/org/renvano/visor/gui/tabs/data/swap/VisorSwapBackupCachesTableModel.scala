/*
 * Table row pairing one cache name with one node, its key count and progress counters.
 */
package org.renvano.visor.gui.tabs.data.swap

import java.util.UUID

import org.renvano.visor.gui.common.table.VisorActionTableModelRow

/**
 * Row for swap backup for cache action.
 */
private case class VisorSwapBackupCachesRow(
    name: String,
    nid: UUID,
    ip: String,
    keys: Int) extends VisorActionTableModelRow {
    /**
     * Starts at -1; volatile makes writes visible across threads.
     */
    @volatile var evicted: Int = -1
    @volatile var remaining: Int = keys
}
