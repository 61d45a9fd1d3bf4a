/*
 * Runs a refresh body on another thread through spawn and drops any call made while an earlier one
 * is still running, using a shared atomic flag.
 */
package org.renvano.visor.gui.common

import java.util.concurrent.atomic.AtomicBoolean

import org.renvano.visor.gui.VisorGuiUtils.spawn

/**
 * Helper to perform asynchronous refresh without concurrent calls.
 */
trait VisorAsyncRefresh {
    protected val refreshGuard = new AtomicBoolean(false)

    /**
     * Call `f` in separate thread but do not allow concurrent call.
     *
     * @param f By name parameter.
     */
    protected def refreshAsync(f: => Unit) {
        // compareAndSet lets exactly one caller win; other callers return at once without
        // queueing.
        if (refreshGuard.compareAndSet(false, true)) {
            try {
                spawn({
                    try {
                        f
                    }
                    finally {
                        // The flag is cleared in finally, so a failing f still allows later
                        // refreshes.
                        refreshGuard.set(false)
                    }
                }: Unit)
            }
            catch {
                case e: Exception =>
                    // If spawn itself throws, the flag is reset so the guard never stays stuck
                    // set.
                    refreshGuard.set(false)

                    throw e
            }
        }
    }
}
