package org.renvano.visor.gui.model.data

/**
 * Streamer data.
 */
trait VisorStreamer extends Serializable {
    /** Streamer name. */
    def name: String

    /** Streamer metrics. */
    def metrics: VisorStreamerMetrics

    /** Streamer stages. */
    def stages: Seq[VisorStreamerStage]
}
