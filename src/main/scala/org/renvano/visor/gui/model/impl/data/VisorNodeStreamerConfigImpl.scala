/*
 * Describes one streamer pipeline from its GridStreamerConfiguration, copying the name, limits and
 * flags and passing the router through compactObject. Unlike its sibling case classes, this is a
 * plain class with no generated equality. Since c is read only during construction, it is not kept
 * as a field.
 */
package org.renvano.visor.gui.model.impl.data

import org.renvano.grid.streamer.GridStreamerConfiguration
import org.renvano.visor.gui.model.data.VisorNodeStreamerConfig
import org.renvano.visor.utils.VisorConverter._
import org.renvano.grid.util.scala.impl

/**
 * Streamers configuration data.
 */
class VisorNodeStreamerConfigImpl(@transient c: GridStreamerConfiguration) extends VisorNodeStreamerConfig {
    // Rejects a null streamer configuration.
    assert(c != null)
    
    /** Pipeline name. */
    @impl val name = c.getName
    
    /** Pipeline router. */
    @impl val router = compactObject(c.getRouter, null)
    
    /** Pipeline at-least-once flag. */
    @impl val atLeastOnce = c.isAtLeastOnce
    
    /** Maximum failover attempts for event execution. */
    @impl val maxFailoverAttempts = c.getMaximumFailoverAttempts
    
    /** Maximum number of concurrent sessions. */
    @impl val maxConcurrentSessions = c.getMaximumConcurrentSessions
    
    /** Stops grid-managed thread pool executor on streamer stop. */
    @impl val executorServiceShutdown = c.isExecutorServiceShutdown
}
