package org.renvano.visor.gui.model.data

/**
 * Streamer stage.
 */
trait VisorStreamerStage extends Serializable {
    /** Streamer stage name. */
    def name: String

    /** Streamer stage metrics. */
    def metrics: VisorStreamerStageMetrics
}
