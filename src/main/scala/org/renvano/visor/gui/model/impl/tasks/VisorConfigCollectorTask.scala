/*
 * Provides a one-node task that builds a VisorNodeConfigImpl from the running grid and its
 * configuration. The result is returned as a VisorNodeConfig.
 */
package org.renvano.visor.gui.model.impl.tasks

import org.renvano.grid.kernal.processors.task.GridInternal
import org.renvano.grid.kernal.GridEx
import org.renvano.visor.gui.model.data.VisorNodeConfig
import org.renvano.visor.gui.model.impl.data.VisorNodeConfigImpl

/**
 * Grid node configuration data collector task.
 */
@GridInternal
class VisorConfigCollectorTask extends VisorOneNodeTask[VisorNodeIdArg, VisorNodeConfig] {
    override def run(g: GridEx, arg: VisorNodeIdArg) = new VisorNodeConfigImpl(g, g.configuration)
}
