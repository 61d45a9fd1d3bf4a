package org.renvano.visor.gui.model.inproc.nodeconfig

import org.renvano.grid.GridConfiguration
import org.renvano.visor.gui.model.nodeconfig.VisorNodePoolConfig
import org.renvano.visor.utils.VisorConverter

/**
 * Grid thread pools configuration data.
 *
 * @param c Grid configuration.
 */
case class VisorNodePoolConfigImpl(@transient c: GridConfiguration) extends VisorNodePoolConfig {
    assert(c != null)

    /**
     * Each executor service passes through VisorConverter.compactObject. The shutdown value beside
     * it is stored exactly as the getter returned it.
     */
    val executorService = VisorConverter.compactObject(c.getExecutorService)
    val execServiceShutdown = c.getExecutorServiceShutdown
    val systemExecutorService = VisorConverter.compactObject(c.getSystemExecutorService)
    val systemExecutorServiceShutdown = c.getSystemExecutorServiceShutdown
    /**
     * The peer class loading pool follows the same pattern, read through its own pair of getters.
     */
    val p2pExecutorService = VisorConverter.compactObject(c.getPeerClassLoadingExecutorService)
    val p2pExecutorServiceShutdown = c.getPeerClassLoadingExecutorServiceShutdown
}
