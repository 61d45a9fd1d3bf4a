/*
 * Holds one row of the cache load table, whose status starts PENDING and changes at most once to
 * SUCCESS or FAILED; value maps table columns 0 to 5 to the row's fields.
 */
package org.renvano.visor.gui.tabs.data.load

import java.util.UUID

import org.renvano.visor.gui.common.renderers.VisorAnimationState
import VisorAnimationState._

/**
 * Load table row.
 */
private case class VisorLoadCachesRow(
    name: String,
    nid: UUID,
    ip: String,
    keys: Int) {
    val initialNum = keys

    /**
     * -1 means no final key count yet.
     */
    @volatile var finalNum = -1
    @volatile var status: Value = PENDING

    def done(): Boolean = {
        status != PENDING
    }

    def finish(success: Boolean): Boolean = {
        // Only the first call settles the status and returns true; later calls return false.
        if (status == PENDING) {
            status = if (success) SUCCESS else FAILED

            true
        }
        else
            false
    }

    def value(col: Int): Any = {
        // Any column outside 0 to 5 throws a MatchError.
        col match {
            case 0 => name
            case 1 => nid
            case 2 => ip
            case 3 => initialNum
            case 4 => finalNum
            case 5 => status
        }
    }
}
