/*
 * Base for jobs of VisorOneNodeTask: execute delegates to the subclass's run, and g is injected by
 * the grid before execution.
 */
package org.renvano.visor.gui.model.impl.tasks

import org.renvano.grid.compute.GridComputeJobAdapter
import org.renvano.grid.kernal.GridEx
import org.renvano.grid.resources.GridInstanceResource

/**
 * Base class for Visor jobs.
 */
abstract class VisorOneNodeJob[T <: VisorOneNodeArgument, R](arg: T) extends GridComputeJobAdapter {
    /** Injected grid. */
    @GridInstanceResource
    protected val g: GridEx = null

    def execute(): Object = {
        run().asInstanceOf[Object]
    }

    protected def run(): R
}
