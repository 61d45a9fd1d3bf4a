package org.renvano.visor.gui.model.impl.data

import org.renvano.visor.gui.model.data.{VisorStreamerMetrics, VisorStreamerStage, VisorStreamer}
import org.renvano.grid.util.scala.impl

/** Streamer data. */
class VisorStreamerImpl(
    /** Streamer name. */
    @impl val name: String,

    /** Streamer metrics. */
    @impl val metrics: VisorStreamerMetrics,

    /** Streamer stages data. */
    @impl val stages: Seq[VisorStreamerStage]
) extends VisorStreamer
