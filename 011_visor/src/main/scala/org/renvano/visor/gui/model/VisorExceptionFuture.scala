/*
 * A future that has already failed: get rethrows the stored error, and listen passes it to the
 * failure callback immediately.
 */
package org.renvano.visor.gui.model

import org.apache.ignite.internal.util.scala.impl
import org.renvano.visor.utils.VisorDebug._

/**
 * Exception future.
 */
case class VisorExceptionFuture(e: Throwable, taskName: String) extends VisorFuture[Nothing] {
    @impl def get(timeout: Long): Nothing = {
        trace("Task failed: " + taskName, -1L, e)

        // The timeout is ignored, so this call never returns normally.
        throw e
    }

    @impl def listen(success: Nothing => Unit, failure: Throwable => Unit) {
        trace("Task failed: " + taskName, -1L, e)

        failure(e)
    }
}
