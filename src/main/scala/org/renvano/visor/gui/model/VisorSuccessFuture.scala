package org.renvano.visor.gui.model

import org.renvano.grid.util.scala.impl

/**
 * Implementation for `Visor` future that is already completed with result.
 *
 * @param res Future result.
 */
case class VisorSuccessFuture[+T](res: T) extends VisorFuture[T] {
    @impl def get: T = res

    @impl def listen(success: (T) => Unit, failure: (Exception) => Unit) {
        // Runs at once on the caller's thread, before listen returns; failure is never called.
        success(res)
    }
}
