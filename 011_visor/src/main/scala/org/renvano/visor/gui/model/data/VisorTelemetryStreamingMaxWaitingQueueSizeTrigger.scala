package org.renvano.visor.gui.model.data

import org.renvano.visor.gui.model.VisorGuiModel

/** Telemetry trigger with max waiting queue size check in streamers. */
class VisorTelemetryStreamingMaxWaitingQueueSizeTrigger extends VisorTelemetryTrigger(
    "streaming",
    "Max Waiting Queue Size:",
    "streaming.max.waiting.queue.size",
    "STREAMING_MAX_WAITING_QUEUE_SIZE",
    <html>
        Streaming Maximum Waiting Queue Size Should Be <b>Not More Than %s</b><br/>
        <range/>
    </html>,
    <span>This trigger will check <b>streaming maximum waiting queue size</b> in grid.</span>,
    1000, 1, 100000, 1
) {
    override protected def check() = {
        var res: Option[(AnyVal, String)] = None

        VisorGuiModel.cindy.streamers.values.flatten.find(streamer => {
            val maxQrySize = streamer.metrics.waiting

            if (maxQrySize > value) {
                val sn = name(streamer.name())

                res = Some((maxQrySize, s"Telemetry: Streaming maximum waiting queue size $maxQrySize for streamer $sn is more than $value"))

                true
            }
            else
                false
        })

        res
    }
}
