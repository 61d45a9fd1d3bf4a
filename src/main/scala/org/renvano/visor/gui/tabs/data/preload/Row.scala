/*
 * Holds one node's row in the preload progress table, whose status starts PENDING and changes at
 * most once, to SUCCESS, FAILED or DISABLED.
 */
package org.renvano.visor.gui.tabs.data.preload

import org.renvano.visor.gui.common.renderers.VisorAnimationState
import org.renvano.visor.gui.common.renderers.VisorAnimationState._

import java.util.UUID

/**
 * Row in the table that displays cache preloading task progress.
 */
private[preload] case class Row(name: String, nid: UUID, ip: String) {
    /**
     * Volatile, so other threads reading the row see the latest status.
     */
    @volatile var status: VisorAnimationState.Value = PENDING

    def done() = {
        status != PENDING
    }

    /**
     * Returns true only on the call that leaves PENDING; later calls change nothing and return
     * false.
     */
    def finish(success: Boolean): Boolean = {
        if (status == PENDING) {
            status = if (success) SUCCESS else FAILED

            true
        }
        else
            false
    }

    def markUnsupported() {
        if (status == PENDING)
            status = DISABLED
    }

    /**
     * Any index outside 0 to 3 throws a MatchError.
     */
    def value(col: Int) = col match {
        case 0 => name
        case 1 => nid
        case 2 => ip
        case 3 => status
    }
}
