/*
 * Adapts a GridFuture to VisorFuture, so callers can read the result by blocking on get or by
 * passing success and failure callbacks to listen.
 */
package org.renvano.visor.gui.model.impl.inproc

import org.renvano.grid.GridFuture
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.model.VisorFuture
import org.renvano.scalar.scalar._

/**
 * Future wrapper.
 *
 * @param fut Java future to wrap.
 */
case class VisorInProcFuture[T](fut: GridFuture[T]) extends VisorFuture[T] {
    // A null future is rejected when the wrapper is built, so get and listen never check for it.
    assert(fut != null)

    @impl def get: T = {
        fut.get
    }

    @impl def listen(success: (T) => Unit, failure: (Exception) => Unit) {
        // The callback calls fut.get inside the try, so an Exception from get or from success
        // itself goes to failure.
        fut.listenAsync((fut: GridFuture[T]) => {
            try {
                success(fut.get)
            }
            catch {
                case e: Exception => failure(e)
            }
        })
    }
}
