/*
 * Resets the Mongo metrics on the node the task runs on. When that node's Mongo component is null,
 * the task throws a GridException and no reset happens.
 */
package org.renvano.visor.gui.model.impl.tasks

import org.renvano.grid._
import org.renvano.grid.kernal.GridEx
import org.renvano.grid.kernal.processors.task.GridInternal
import org.renvano.grid.util.scala.impl

/**
 * Resets Mongo metrics on specified node.
 */
@GridInternal
class VisorMogoMetricsResetTask extends VisorOneNodeTask[VisorNodeIdArg, Unit] {
    @impl override def run(g: GridEx, arg: VisorNodeIdArg) {
        val mongo = g.mongo

        if (mongo == null)
            throw new GridException("Failed to reset Mongo metrics: Mongo not found")

        mongo.resetMetrics()
    }
}
