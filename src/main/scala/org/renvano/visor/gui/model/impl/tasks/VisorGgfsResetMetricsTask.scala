package org.renvano.visor.gui.model.impl.tasks

import org.renvano.grid.util.scala.impl
import org.renvano.grid.kernal.processors.task.GridInternal

/**
 * Task to reset metrics for GGFSs with specified names on specified node.
 */
@GridInternal
class VisorGgfsResetMetricsTask extends VisorOneNodeTask[VisorGgfsResetMetricsArg, Unit] {
    /**
     * Builds a fresh job on each call; one job handles every requested GGFS name.
     */
    @impl override protected def job(arg: VisorGgfsResetMetricsArg) = new VisorGgfsResetMetricsJob(arg)
}
