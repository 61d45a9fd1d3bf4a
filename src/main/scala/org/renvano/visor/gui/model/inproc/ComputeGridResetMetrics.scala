/*
 * Resets the compute grid metrics of the node this closure runs on, through its injected grid
 * instance.
 */
package org.renvano.visor.gui.model.inproc

import org.renvano.grid._
import org.renvano.grid.lang.GridAbsClosure
import org.renvano.grid.kernal.processors.task.GridInternal
import org.renvano.grid.resources.GridInstanceResource
import org.renvano.grid.util.scala.impl

/**
 * Reset metrics for compute grid on node.
 */
@GridInternal
class ComputeGridResetMetrics extends GridAbsClosure {
    @GridInstanceResource
    private val grid: Grid = null

    @impl def apply() {
        grid.resetMetrics()
    }
}
