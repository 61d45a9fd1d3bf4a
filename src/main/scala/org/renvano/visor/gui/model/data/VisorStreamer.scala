/*
 * A serializable snapshot of one named streamer, with its overall metrics and its stages.
 */
package org.renvano.visor.gui.model.data

/**
 * Grid streamer data.
 */
trait VisorStreamer extends Serializable {
    def name: String
    def metrics: VisorStreamerMetrics
    def stages: Seq[VisorStreamerStage]
}
