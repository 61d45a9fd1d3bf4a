/*
 * Lets a class run a refresh in the background while dropping any request that arrives before the
 * previous one has finished.
 */
package org.renvano.visor.gui.common

import org.renvano.visor.gui.VisorGuiUtils._
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 'Mix-in' trait to force asynchronous refresh.
 */
trait VisorAsyncRefresh {
    /** Atomic flag that protects refresh with overlapping executions. */
    protected val refreshGuard = new AtomicBoolean(false)

    /**
     * Forces asynchronous refresh by executing passed in function on a new thread.
     *
     * @param f Function to execute asynchronously.
     */
    protected def refreshAsync(f: => Unit) {
        // Only the caller that flips the flag from false to true starts a refresh. Concurrent or
        // overlapping calls return at once and do nothing.
        if (refreshGuard.compareAndSet(false, true)) {
            // Set the flag so that we cannot get in here again
            try {
                // The flag is cleared inside the task itself, so the next refresh can start only
                // after f has ended, even if f threw.
                spawn {
                    try {
                        f
                    }
                    finally {
                        refreshGuard.set(false)
                    }
                }
            }
            catch {
                // If spawn itself fails, the task never runs and nothing else would clear the
                // flag, which would block all later refreshes.
                case e: Exception =>
                    // Make sure that the flag is cleaned if we got an exception
                    refreshGuard.set(false);

                    throw e;
            }
        }
    }
}
