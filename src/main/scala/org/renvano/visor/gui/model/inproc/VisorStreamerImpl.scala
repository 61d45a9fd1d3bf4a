package org.renvano.visor.gui.model.inproc

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.model._

/**
 * Visor streamer implementation.
 *
 * @param name Streamer name.
 * @param metrics Streamer metrics.
 * @param stages Collection of streamer's stages.
 */
class VisorStreamerImpl(
    @impl val name: String,
    @impl val metrics: VisorStreamerMetrics,
    @impl val stages: Seq[VisorStreamerStage]) extends VisorStreamer {
    // No-op.
}
