package org.renvano.visor.gui.model

/**
 * Data transfer object for `VisorStreamer` stage data.
 */
trait VisorStreamerStage {
    /** Unique stage name. */
    def name: String

    /** Gets current stage metrics. */
    def metrics: VisorStreamerStageMetrics
}
