/*
 * Formats the named GGFS instance on the executing node and blocks until formatting ends. It fails
 * if no instance has that name.
 */
package org.renvano.visor.gui.model.inproc

import org.renvano.grid._
import org.renvano.grid.lang.GridRunnable
import org.renvano.grid.kernal.processors.task.GridInternal
import org.renvano.grid.resources.GridInstanceResource
import org.renvano.grid.util.scala.impl

/**
 * Format specified GGFS on node.
 *
 * @param ggfsName Name of GGFS
 */
@GridInternal
class GgfsFormat(ggfsName: String) extends GridRunnable {
    @GridInstanceResource
    private val grid: Grid = null

    @impl def run() {
        val ggfs = grid.ggfs(ggfsName)

        if (ggfs == null)
            // The exception propagates as the failure of the remote call.
            throw new GridException("Failed to format (GGFS instance not found): " + ggfsName)

        // get blocks, so run returns only after the format completes or throws.
        ggfs.format().get
    }
}
