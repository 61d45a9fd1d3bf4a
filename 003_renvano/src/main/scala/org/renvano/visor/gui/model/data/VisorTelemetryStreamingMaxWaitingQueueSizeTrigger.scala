package org.renvano.visor.gui.model.data

import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.model.VisorGuiModel

/**
 * Telemetry for streaming maximum waiting queue size.
 */
class VisorTelemetryStreamingMaxWaitingQueueSizeTrigger extends VisorTelemetryTrigger(
    "streaming",
    "Max Waiting Queue Size:",
    "streaming.max.waiting.queue.size",
    <html>
        Streaming Maximum Waiting Queue Size Should Be <b>Not More Than %s</b><br/>
        <range/>
    </html>,
    "Telemetry: Streaming maximum waiting queue size is more than %s",
    1000,
    1,
    100000,
    1
) {
    override protected def check0() = {
        val streamers = VisorGuiModel.cindy.streamers.values.flatten

        if (streamers.nonEmpty) {
            val maxQuerySize =
                streamers.map(_.metrics.waiting).reduceOption(_ max _).getOrElse(0)

            maxQuerySize > value
        }
        else
            false
    }
}
