/*
 * Records a node's thread pool settings from a grid configuration. Each of the three executors
 * (general, system and peer class loading) passes through compactObject, while its shutdown flag
 * is copied unchanged.
 */
package org.renvano.visor.gui.model.impl.data

import org.renvano.grid.GridConfiguration
import org.renvano.visor.gui.model.data.VisorNodePoolConfig
import org.renvano.visor.utils.VisorConverter._

/**
 * ''Visor'' counterpart for thread pools configuration.
 */
case class VisorNodePoolConfigImpl(@transient c: GridConfiguration) extends VisorNodePoolConfig {
    assert(c != null)

    // Opaque (in sense of Scala access) members:
    val executorService = compactObject(c.getExecutorService)
    val execServiceShutdown = c.getExecutorServiceShutdown
    val systemExecutorService = compactObject(c.getSystemExecutorService)
    val systemExecutorServiceShutdown = c.getSystemExecutorServiceShutdown
    /**
     * Peer class loading has its own pool, handled the same way as the other two.
     */
    val p2pExecutorService = compactObject(c.getPeerClassLoadingExecutorService)
    val p2pExecutorServiceShutdown = c.getPeerClassLoadingExecutorServiceShutdown
}
