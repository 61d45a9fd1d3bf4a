package org.renvano.visor.gui.model.inproc.nodeconfig

import org.renvano.grid.streamer.GridStreamerConfiguration
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.model.nodeconfig.VisorNodeStreamerConfig
import org.renvano.visor.utils.VisorConverter._

/**
 * Adapter for `GridStreamerConfiguration` class ot obtain streamer configuration for node.
 *
 * @param c Grid streamer configuration.
 */
class VisorNodeStreamerConfigImpl(@transient c: GridStreamerConfiguration) extends VisorNodeStreamerConfig {
    // Name, router and limits are copied at construction, because the transient streamer
    // configuration is not serialized with this adapter. A null configuration is rejected here
    // before any getter runs.
    assert(c != null)

    /** Get streamer name. */
    @impl val name: String = c.getName

    /** Get router to use for streamer. */
    @impl val router: String = compactObject(c.getRouter)

    /** Delivery guarantees. */
    @impl val atLeastOnce: Boolean = c.isAtLeastOnce

    /** Number of retries in case of failure. */
    @impl val maxFailoverAttempts: Int = c.getMaximumFailoverAttempts

    /** Get maximum number of event batches that can be buffered on router's side. */
    @impl val maxConcurrentSessions: Int = c.getMaximumConcurrentSessions

    /** Get executor service shutdown flag. */
    @impl val executorServiceShutdown: Boolean = c.isExecutorServiceShutdown
}
