/*
 * Runs VisorDrResetMetricsJob on a single node, passing the argument straight to the job.
 */
package org.renvano.visor.gui.model.impl.tasks

import org.renvano.grid.kernal.processors.task.GridInternal
import org.renvano.grid.util.scala.impl

/**
 * Reset DR metrics task.
 */
@GridInternal
class VisorDrResetMetricsTask extends VisorOneNodeTask[VisorDrResetMetricsArg, Unit] {
    @impl protected def job(arg: VisorDrResetMetricsArg) = new VisorDrResetMetricsJob(arg)
}
