/*
 * Resets the metrics of the grid this single-node task runs on and returns no result.
 */
package org.renvano.visor.gui.model.impl.tasks

import org.renvano.grid.kernal.GridEx
import org.renvano.grid.kernal.processors.task.GridInternal
import org.renvano.grid.util.scala.impl

/**
 * Reset compute grid metrics task.
 */
@GridInternal
class VisorComputeResetMetricsTask extends VisorOneNodeTask[VisorNodeIdArg, Unit] {
    /**
     * The node id argument is not read here.
     */
    @impl protected def run(g: GridEx, arg: VisorNodeIdArg) {
        g.resetMetrics()
    }
}
