/*
 * Provides a one-node task that clears the compute metrics of the grid it runs on and returns
 * nothing.
 */
package org.renvano.visor.gui.model.impl.tasks

import org.renvano.grid.kernal.processors.task.GridInternal
import org.renvano.grid.util.scala.impl
import org.renvano.grid.kernal.GridEx

/**
 * Reset compute grid metrics.
 */
@GridInternal
class VisorComputeResetMetricsTask extends VisorOneNodeTask[VisorNodeIdArg, Unit] {
    @impl override def run(g: GridEx, arg: VisorNodeIdArg) {
        g.resetMetrics()
    }
}
