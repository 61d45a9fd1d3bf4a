/*
 * Wraps a grid future from an in-process node so the GUI model can either block for its result or
 * register callbacks; get delegates directly, while listen attaches an asynchronous listener that
 * routes completion to a success or failure function.
 */
package org.renvano.visor.gui.model.impl.inproc

import org.renvano.visor.gui.model.VisorFuture
import org.renvano.grid.GridFuture
import org.renvano.scalar.scalar._
import org.renvano.grid.util.scala.impl

/**
 * Future to communicate with in-process node.
 *
 * @param fut Internal future of in-proc node.
 * @tparam T Type of future result.
 */
case class VisorInProcFuture[T](fut: GridFuture[T]) extends VisorFuture[T] {
    assert(fut != null)

    /**
     * Waits for and returns the result of internal future.
     */
    @impl def get: T = fut.get

    /**
     * Asynchronous listener.
     *
     * @param success Function called on success.
     * @param failure Function called on failure.
     */
    @impl def listen(success: (T) => Unit, failure: (Exception) => Unit) {
        fut.listenAsync(toInClosure((f: GridFuture[T]) =>
            try {
                success(f.get)
            }
            catch {
                // A failed future rethrows its error from f.get, so any exception lands here
                // instead of reaching success.
                case e: Exception => failure(e)
            })
        )
    }
}
