package org.renvano.visor.gui.common

import org.renvano.visor.gui.VisorGuiUtils._
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Asynchronous refresh support.
 */
trait VisorAsyncRefresh {
    protected val refreshGuard = new AtomicBoolean(false)

    /**
     * Checks guard and executes function asynchronously if guard was not set.
     *
     * @param name Thread name to use.
     * @param f Function to execute.
     */
    protected def refreshAsync(name: String, f: => Unit) {
        // Calls made while a refresh is running are dropped, not queued.
        if (refreshGuard.compareAndSet(false, true))
            try {
                spawn(name, {
                    try {
                        f
                    }
                    finally {
                        refreshGuard.set(false)
                    }
                })
            }
            catch {
                // If spawn throws, the task's finally never runs, so release the guard here.
                case e: Throwable =>
                    refreshGuard.set(false)

                    throw e
            }
    }
}
