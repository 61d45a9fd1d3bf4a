/*
 * Adapts a GridClientFuture to VisorFuture. get blocks on the wrapped future. listen registers an
 * asynchronous listener that passes the result to success, and passes any Exception to failure,
 * including one thrown by success itself.
 */
package org.renvano.visor.gui.model.impl.client

import org.renvano.client.{GridClientFutureListener, GridClientFuture}
import org.renvano.visor.gui.model.VisorFuture
import org.renvano.grid.util.scala.impl

/**
 * Future implementation wrapping a client future.
 */
case class VisorClientFuture[T](fut: GridClientFuture[T]) extends VisorFuture[T] {
    assert(fut != null)

    @impl def get: T = {
        fut.get
    }

    @impl def listen(success: T => Unit, failure: Exception => Unit) {
        fut.listenAsync(new GridClientFutureListener[T] {
            def onDone(fut: GridClientFuture[T]) {
                try {
                    success(fut.get)
                }
                catch {
                    case e: Exception => failure(e)
                }
            }
        })
    }
}
