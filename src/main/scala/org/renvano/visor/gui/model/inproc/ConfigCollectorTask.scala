package org.renvano.visor.gui.model.inproc

import org.renvano.grid.kernal.processors.task.GridInternal
import org.renvano.grid.lang.GridCallable
import org.renvano.grid.Grid
import org.renvano.grid.resources.GridInstanceResource
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.model.inproc.nodeconfig.VisorNodeConfigImpl
import org.renvano.visor.gui.model.nodeconfig.VisorNodeConfig

/**
 * Special task that runs on the node and collect configuration properties.
 */
@GridInternal
class ConfigCollectorTask extends GridCallable[VisorNodeConfig] {
    /** Injected Grid */
    @GridInstanceResource
    private val g: Grid = null

    /**
     * Collects configuration of the node.
     */
    @impl def call(): VisorNodeConfigImpl = {
        // Runs on the target node, whose grid instance is injected, and packs its configuration.
        new VisorNodeConfigImpl(g, g.configuration())
    }
}
