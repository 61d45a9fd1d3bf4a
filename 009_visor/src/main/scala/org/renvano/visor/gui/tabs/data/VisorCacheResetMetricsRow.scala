/*
 * Holds one node's table row: its ID and IP, plus a volatile status that starts PENDING and that
 * finish sets to SUCCESS or FAILED.
 */
package org.renvano.visor.gui.tabs.data

import java.util.UUID

import VisorCacheResetMetricsStatus._

/**
 * Table row for reset cache metrics.
 */
case class VisorCacheResetMetricsRow(
    nid: UUID,
    ip: String) {
    @volatile private var status = PENDING

    /**
     * Finish reset cache metrics process.
     */
    def finish(success: Boolean) {
        status = if (success)
            SUCCESS
        else
            FAILED
    }

    /**
     * Value of column.
     *
     * @param col Column.
     * @return Value.
     */
    def value(col: Int): Comparable[_ <: Comparable[_ <: java.io.Serializable]] = {
        // Column order matches the table model's headers (ID, IP, status); any other index throws
        // a MatchError.
        col match {
            case 0 => nid
            case 1 => ip
            case 2 => status
        }
    }
}
