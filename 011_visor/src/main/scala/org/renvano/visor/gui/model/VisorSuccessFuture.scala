/*
 * A future that already holds its result: get returns it without waiting, and listen calls success
 * at once.
 */
package org.renvano.visor.gui.model

import org.apache.ignite.internal.util.scala.impl
import org.renvano.visor.utils.VisorDebug._

/**
 * Success future.
 */
case class VisorSuccessFuture[+T](res: T, taskName: String) extends VisorFuture[T] {
    @impl def get(timeout: Long): T = {
        trace("Task finished: " + taskName)

        res
    }

    /**
     * The failure callback is never invoked here.
     */
    @impl def listen(success: T => Unit, failure: Throwable => Unit) {
        trace("Task finished: " + taskName)

        success(res)
    }
}
