/*
 * Snapshots the three executor services a node configures (general, system and peer class
 * loading), each paired with its shutdown flag. Each service object is passed through
 * compactObject and stored in that form, while the flags are copied as read. All values are fixed
 * at construction, so later changes to the configuration are not reflected, and the transient
 * parameter keeps the configuration out of serialized copies.
 */
package org.renvano.visor.gui.model.impl.data

import org.renvano.grid.GridConfiguration
import org.renvano.visor.gui.model.data.VisorNodePoolConfig
import org.renvano.visor.utils.VisorConverter._
import org.renvano.grid.util.scala.impl

/**
 * Pools configuration data.
 */
case class VisorNodePoolConfigImpl(@transient c: GridConfiguration) extends VisorNodePoolConfig {
    // Precondition: the configuration must be non-null, or construction stops here with an
    // AssertionError.
    assert(c != null)
    
    /** Grid executor service class name. */
    @impl val executorService = compactObject(c.getExecutorService)
    
    /** Grid executor service shutdown flag. */
    @impl val execServiceShutdown = c.getExecutorServiceShutdown
    
    /** Grid system executor service class name. */
    @impl val systemExecutorService = compactObject(c.getSystemExecutorService)
    
    /** Grid system executor service shutdown flag. */
    @impl val systemExecutorServiceShutdown = c.getSystemExecutorServiceShutdown
    
    /** Peer class loading executor service class name. */
    @impl val p2pExecutorService = compactObject(c.getPeerClassLoadingExecutorService)
    
    /** Peer class loading executor service shutdown flag. */
    @impl val p2pExecutorServiceShutdown = c.getPeerClassLoadingExecutorServiceShutdown
}
