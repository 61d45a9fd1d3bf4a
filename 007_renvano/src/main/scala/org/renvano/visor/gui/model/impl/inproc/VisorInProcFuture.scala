/*
 * Wraps a grid future as a VisorFuture, offering either a blocking get or success and failure
 * callbacks that run when the future completes.
 */
package org.renvano.visor.gui.model.impl.inproc

import org.renvano.grid.{GridFuture => GGFuture}
import org.renvano.grid.lang.GridInClosure
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.model.VisorFuture

/**
 * In-process-based implementation for `GridFuture`.
 *
 * @param fut Grid future.
 */
case class VisorInProcFuture[T](fut: GGFuture[T]) extends VisorFuture[T] {
    assert(fut != null)

    @impl def get: T = {
        fut.get
    }

    @impl def listen(success: (T) => Unit, failure: (Exception) => Unit) {
        fut.listenAsync(new GridInClosure[GGFuture[T]] {
            @impl def apply(e: GGFuture[T]) {
                try {
                    // An exception thrown by get or by success itself is routed to failure;
                    // throwables that are not Exceptions escape the catch.
                    success(fut.get)
                }
                catch {
                    case e: Exception => failure(e)
                }
            }
        })
    }
}
