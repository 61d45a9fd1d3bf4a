/*
 * Pairs a stage name with the metrics collected for that stage.
 */
package org.renvano.visor.gui.model.data

/**
 * Grid streamer stage data.
 */
trait VisorStreamerStage extends Serializable {
    def name: String
    def metrics: VisorStreamerStageMetrics
}
