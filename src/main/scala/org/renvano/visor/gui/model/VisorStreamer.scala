package org.renvano.visor.gui.model

/**
 * Data transfer object for `GridStreamer` configuration properties.
 */
trait VisorStreamer {
    /** Streamer name. */
    def name: String

    /** Streamer metrics. */
    def metrics: VisorStreamerMetrics

    /** Streamer stages. */
    def stages: Seq[VisorStreamerStage]
}
