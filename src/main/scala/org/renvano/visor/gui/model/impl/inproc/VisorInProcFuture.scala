/*
 * Adapts a grid future to the Visor future interface for an in-process connection: get blocks on
 * the wrapped future, and listen registers an asynchronous callback that sends the outcome to one
 * of two functions.
 */
package org.renvano.visor.gui.model.impl.inproc

import org.renvano.grid._
import org.renvano.grid.util.scala.impl
import org.renvano.scalar._
import scalar._
import org.renvano.visor.gui.model._

/**
 * `Future` implementation that works with direct in-process connection
 * to the Visor.
 *
 * @param fut Grid future to wrap.
 */
case class VisorInProcFuture[T](fut: GridFuture[T])
    extends VisorFuture[T] {
    assert(fut != null)

    /**
     * Synchronously get result of this future.
     */
    @impl def get: T = fut.get

    /**
     * Asynchronously listen for result of this future.
     *
     * @param success Function that will be called in case of success.
     * @param failure Function that will be called in case of failure.
     */
    @impl def listen(success: (T) => Unit, failure: (Exception) => Unit) {
        fut.listenAsync(toInClosure((f: GridFuture[T]) =>
            try {
                // Any Exception thrown by get, or by success itself, is passed to failure.
                success(f.get)
            }
            catch {
                case e: Exception => failure(e)
            })
        )
    }
}
