package org.renvano.visor.gui.model.impl.data

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.model.data.{VisorStreamerStage, VisorStreamerStageMetrics}

/**
 * Streamer stage data.
 */
@SerialVersionUID(0L)
class VisorStreamerStageImpl(
    @impl val name: String,
    @impl val metrics: VisorStreamerStageMetrics
)
    extends VisorStreamerStage {
    // No-op.
}
