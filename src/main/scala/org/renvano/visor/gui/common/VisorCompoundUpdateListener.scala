/*
 * Counts nested beginUpdate and endUpdate pairs and calls updated once, when the outermost pair
 * closes. Every beginUpdate needs a matching endUpdate.
 */
package org.renvano.visor.gui.common

import java.util.concurrent.atomic.AtomicInteger

/**
 * Generic compound update listener.
 */
trait VisorCompoundUpdateListener {
    /**
     * An atomic counter, so begin and end may run on different threads.
     */
    private val updateGuard = new AtomicInteger(0)

    /**
     * Start of compound update action.
     */
    def beginUpdate() {
        updateGuard.incrementAndGet()
    }

    /**
     * Method that called when compound update action was updated.
     */
    def updated()

    /**
     * Returns whether or not this change is part of compound update.
     */
    def isCompoundUpdate: Boolean = {
        updateGuard.get > 0
    }

    /**
     * End of compound update action.
     *
     * If no nested compound update in process then notify listener with `updated` event.
     */
    def endUpdate() {
        val cnt = updateGuard.decrementAndGet()

        assert(cnt >= 0)

        // With two nested begins, the first end leaves 1 and is silent; the second leaves 0 and
        // calls updated.
        if (cnt == 0)
            updated()
    }
}
