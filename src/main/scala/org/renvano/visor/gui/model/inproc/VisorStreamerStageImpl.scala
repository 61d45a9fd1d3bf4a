package org.renvano.visor.gui.model.inproc

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.model._

/**
 * Streamer stage.
 *
 * @param name Stage name.
 * @param metrics Streamer stage metrics.
 */
class VisorStreamerStageImpl(
    @impl val name: String,
    @impl val metrics: VisorStreamerStageMetrics) extends VisorStreamerStage {
    // No-op.
}
