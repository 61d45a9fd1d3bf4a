package org.renvano.visor.gui.common

import java.util.concurrent.atomic.AtomicInteger

/**
 * ==Overview==
 * Compound update listener.
 */
trait VisorCompoundUpdateListener {
    /** Update guard. */
    private val updateGuard = new AtomicInteger(0)

    /**
     * Begins compound update. Note that `beginUpdate` and `endUpdate` should always go
     * in pairs.
     */
    def beginUpdate() {
        updateGuard.incrementAndGet()
    }

    /**
     * Notification callback.
     * 
     * @see `VisorCompoundUpdateListener.beginUpdate()`
     * @see `VisorCompoundUpdateListener.endUpdate()`
     */
    def updated()

    /**
     * Returns `true` if listener is currently in batch update mode.
     *
     * @return `True` if listener is currently in batch update mode, `false` otherwise.
     * @see `VisorCompoundUpdateListener.beginUpdate()`
     * @see `VisorCompoundUpdateListener.endUpdate()`
     */
    def isCompoundUpdate: Boolean = {
         updateGuard.get > 0
    }

    /**
     * Ends compound update. Note that `beginUpdate` and `endUpdate` should always go
     * in pairs.
     */
    def endUpdate() {
        val cnt = updateGuard.decrementAndGet()

        // An endUpdate without a matching beginUpdate drives the counter below zero.
        assert(cnt >= 0)

        // Nested begin/end pairs share one counter, so updated() fires only when the outermost
        // endUpdate brings it to zero: begin, begin, end, end gives one call.
        if (cnt == 0)
            updated()
    }
}
