/*
 * Adapts a grid client future to the Visor future interface: get blocks on the wrapped future, and
 * listen registers an asynchronous completion callback that sends the result to success or any
 * exception to failure.
 */
package org.renvano.visor.gui.model.impl.client

import org.renvano.client.{GridClientFutureListener, GridClientFuture}
import collection._
import JavaConversions._
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.model.VisorFuture
import org.jetbrains.annotations.NotNull

case class VisorClientFuture[T](
    @NotNull fut: GridClientFuture[T]
) extends VisorFuture[T] {
    assert(fut != null)

    @impl def get = fut.get

    @impl def listen(success: (T) => Unit, failure: (Exception) => Unit) {
        fut.listenAsync(new GridClientFutureListener[T] {
            def onDone(fut: GridClientFuture[T]) {
                try {
                    // The try also covers success itself, so an exception thrown by the success
                    // callback is passed to failure as well.
                    success(fut.get)
                }
                catch {
                    case e: Exception => failure(e)
                }
            }
        })
    }
}
