/*
 * Collects the configuration of the node this single-node task runs on and returns it wrapped in a
 * node config data object.
 */
package org.renvano.visor.gui.model.impl.tasks

import org.renvano.grid.kernal.GridEx
import org.renvano.grid.kernal.processors.task.GridInternal
import org.renvano.visor.gui.model.impl.data.VisorNodeConfigImpl

/**
 * Task for collecting node configuration.
 */
@GridInternal
class VisorConfigCollectorTask extends VisorOneNodeTask[VisorNodeIdArg, VisorNodeConfigImpl] {
    /**
     * The grid and its configuration both go to the wrapper, and the node id argument is unused.
     */
    protected def run(g: GridEx, arg: VisorNodeIdArg) = new VisorNodeConfigImpl(g, g.configuration())
}
