/*
 * A future that has already failed: get throws a GridException built from the description, and
 * listen passes that exception only to the failure callback.
 */
package org.renvano.visor.gui.model

import org.renvano.grid.util.scala.impl
import org.renvano.grid.GridException

/**
 * Failure future implementation.
 *
 * @param desc Description
 */
case class VisorFailureFuture(desc: String) extends VisorFuture[Nothing] {
    /**
     * Built once at construction, so every get and listen call sees the same exception instance.
     */
    val e = new GridException("Visor operation can't berformed. " + desc)

    @impl def get: Nothing = {
        throw e
    }

    @impl def listen(success: Nothing => Unit, failure: (Exception) =>Unit) {
        failure(e)
    }
}
