package org.renvano.visor.gui.tabs.data.preload

import java.util.UUID

import org.renvano.visor.gui.common.renderers.VisorAnimationState

/**
 * Single preload cache table item.
 *
 * @param name Cache name.
 * @param nid Node ID.
 * @param ip Node IP.
 */
private case class VisorPreloadCachesRow(name: String, nid: UUID, ip: String) {
    /** Operation status. */
    @volatile var status = VisorAnimationState.PENDING

    /**
     * DISABLED rows also count as done.
     */
    def done(): Boolean = status != VisorAnimationState.PENDING

    /**
     * Only the first call leaves PENDING and returns true; later calls return false and keep the
     * earlier result.
     */
    def finish(success: Boolean): Boolean = {
        if (status == VisorAnimationState.PENDING) {
            status = if (success) VisorAnimationState.SUCCESS else VisorAnimationState.FAILED

            true
        }
        else
            false
    }

    /**
     * An already finished row keeps its status.
     */
    def markUnsupported() {
        if (status == VisorAnimationState.PENDING)
            status = VisorAnimationState.DISABLED
    }
}
