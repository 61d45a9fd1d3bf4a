package org.renvano.visor.gui.model

import org.renvano.grid.util.scala.impl

/**
 * Implementation for `Visor` future that is already completed with error.
 *
 * @param e Future exception.
 */
case class VisorExceptionFuture(e: Exception) extends VisorFuture[Nothing] {
    @impl def get: Nothing = { throw e }

    @impl def listen(success: (Nothing) => Unit, failure: (Exception) => Unit) {
        // Runs at once on the caller's thread; success is never called.
        failure(e)
    }
}
