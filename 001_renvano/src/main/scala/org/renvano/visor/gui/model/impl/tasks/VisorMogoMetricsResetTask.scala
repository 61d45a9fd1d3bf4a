/*
 * Resets Mongo metrics on the node where the task runs.
 */
package org.renvano.visor.gui.model.impl.tasks

import org.renvano.grid.kernal.processors.task.GridInternal
import org.renvano.grid.util.scala.impl
import org.renvano.grid.{GridException, Grid}

/**
 * Resets Mongo metrics.
 */
@GridInternal
class VisorMogoMetricsResetTask extends VisorOneNodeTask[VisorNodeIdArg, Unit] {
    @impl def run(g: Grid, arg: VisorNodeIdArg) = {
        val mongo = g.mongo()

        // A grid without Mongo is reported as a task failure instead of being silently skipped.
        if (mongo == null)
            throw new GridException("Failed to reset Mongo metrics: Mongo not found")

        mongo.resetMetrics()
    }
}
