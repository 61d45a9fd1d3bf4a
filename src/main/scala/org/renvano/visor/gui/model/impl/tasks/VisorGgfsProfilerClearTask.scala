package org.renvano.visor.gui.model.impl.tasks

import org.renvano.grid.util.scala.impl
import org.renvano.grid.kernal.processors.task.GridInternal

/**
 * Task to clear GGFS profiler data on specified node.
 */
@GridInternal
class VisorGgfsProfilerClearTask extends VisorOneNodeTask[VisorGgfsProfilerClearArg, (Int, Int)] {
    /**
     * Builds a fresh job on each call, passing the whole argument through unchanged.
     */
    @impl override protected def job(arg: VisorGgfsProfilerClearArg) = new VisorGgfsProfilerClearJob(arg)
}
