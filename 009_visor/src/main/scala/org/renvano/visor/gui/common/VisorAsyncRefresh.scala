/*
 * Runs refresh through spawn with at most one run in flight, using refreshGuard as a flag that
 * refreshAsync sets and that the spawned block, or a spawn that throws, clears again.
 */
package org.renvano.visor.gui.common

import org.renvano.visor.gui.VisorGuiUtils._
import java.util.concurrent.atomic.AtomicBoolean

/**
 * ==Overview==
 *
 * Visor GUI asynchronous refresh support.
 *
 * Class starts async. execution using non-EDT thread and starts execution of `refresh()`
 * method from this thread.
 */
trait VisorAsyncRefresh {
    val refreshGuard = new AtomicBoolean(false)

    /**
     * ==Command==
     *
     * Refreshes this pane.
     */
    def refreshAsync() {
        // A call that finds the guard already set does nothing, so overlapping requests are
        // dropped rather than queued.
        if (refreshGuard.compareAndSet(false, true))
            try
                spawn({
                    try
                        refresh()
                    finally
                        refreshGuard.set(false)
                })
            catch {
                case e: Exception => refreshGuard.set(false); throw e // Immediately re-throw.
            }
    }

    /**
     * ==Command==
     *
     * Refreshes this pane. Note that this method may not execute in EDT thread
     * so it should not update GUI directly.
     */
    protected def refresh()
}
