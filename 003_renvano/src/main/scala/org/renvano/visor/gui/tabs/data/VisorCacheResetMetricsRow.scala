/*
 * Holds one node-and-cache row of the metrics reset table, exposing cells by column index and a
 * volatile status set from PENDING to SUCCESS or FAILED.
 */
package org.renvano.visor.gui.tabs.data

import org.renvano.visor.gui.common.renderers.VisorAnimationState._

import java.util.UUID

/**
 * Row in cache reset metrics table.
 */
private case class VisorCacheResetMetricsRow(
    cache: String,
    nid: UUID,
    ip: String
) {
    /** Current visualization state. */
    @volatile private var status = PENDING

    def finish(success: Boolean) {
        status = if (success) SUCCESS else FAILED
    }

    /**
     * Columns 0 to 3 are node ID, cache, IP and status; any other index throws MatchError.
     */
    def value(col: Int) = col match {
        case 0 => nid
        case 1 => cache
        case 2 => ip
        case 3 => status
    }
}
