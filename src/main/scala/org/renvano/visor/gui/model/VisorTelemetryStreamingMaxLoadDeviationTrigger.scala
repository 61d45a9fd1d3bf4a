package org.renvano.visor.gui.model

import org.renvano.visor.gui.VisorGuiUtils._

/**
 * Streaming max load deviation trigger.
 *
 * @param mdl Model.
 */
class VisorTelemetryStreamingMaxLoadDeviationTrigger(mdl: VisorGuiModel)
    extends VisorTelemetryTrigger(
        "Load Deviation:",
        "streaming.max.load.deviation",
        xmlElementToString(<html>Streaming Maximum Load Deviation Should Be <b>Not More Than %s</b><font size="-3">%%</font></html>),
        "Telemetry: Streaming maximum load deviation is more than %s{%%:sb}",
        15, 1, 100, 1, "{%:sb}"
    ) {
    override def check = {
        val streamers = mdl.streamers.values.flatten.groupBy(_.name).values

        if (streamers.nonEmpty) {
            val loadDeviations = streamers.map(ss => {
                val loads = ss.map(s =>
                     if (s.metrics.capacity != -1)
                         s.metrics.active.toDouble * 100 / s.metrics.capacity
                     else -1D
                ).toSeq

                if (loads.contains(-1))
                    -1D
                else {
                    val avg = loads.sum / loads.size

                    math.sqrt(loads.map(l => math.pow(l - avg, 2)).sum / loads.size)
                }
            })

            if (loadDeviations.nonEmpty)
                loadDeviations.max > value
            else
                false
        }
        else
            false
    }
}
