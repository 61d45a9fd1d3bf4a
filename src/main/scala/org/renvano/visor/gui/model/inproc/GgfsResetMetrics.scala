/*
 * Resets metrics for each named GGFS instance on the executing node and skips names with no
 * instance.
 */
package org.renvano.visor.gui.model.inproc

import org.renvano.grid._
import org.renvano.grid.lang.GridAbsClosure
import org.renvano.grid.kernal.processors.task.GridInternal
import org.renvano.grid.resources.GridInstanceResource
import org.renvano.grid.util.scala.impl

/**
 * Reset metrics for specified GGFS on node.
 *
 * @param ggfsNames Names of GGFS.
 */
@GridInternal
class GgfsResetMetrics(ggfsNames: Seq[String]) extends GridAbsClosure {
    @GridInstanceResource
    private val grid: Grid = null

    @impl def apply() {
        ggfsNames.map(ggfsName => {
            val ggfs = grid.ggfs(ggfsName)

            // Unknown names yield null and are ignored without error.
            if (ggfs != null)
                ggfs.resetMetrics()
        })
    }
}
