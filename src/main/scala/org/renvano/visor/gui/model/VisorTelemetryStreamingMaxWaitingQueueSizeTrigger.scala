package org.renvano.visor.gui.model

import org.renvano.visor.gui.VisorGuiUtils._

/**
 * Streaming max waiting queue size trigger.
 *
 * @param mdl Model.
 */
class VisorTelemetryStreamingMaxWaitingQueueSizeTrigger(mdl: VisorGuiModel)
    extends VisorTelemetryTrigger(
        "Max Waiting Queue Size:",
        "streaming.max.waiting.queue.size",
        xmlElementToString(<html>Streaming Maximum Waiting Queue Size Should Be <b>Not More Than %s</b></html>),
        "Telemetry: Streaming maximum waiting queue size is more than %s",
        1000, 1, 100000, 1
    ) {
    override def check = {
        val streamers = mdl.streamers.values.flatten

        if (streamers.nonEmpty) {
            val maxQuerySize = streamers.map(_.metrics.waiting).reduceOption(_ max _).getOrElse(0)

            maxQuerySize > value
        }
        else
            false
    }
}
