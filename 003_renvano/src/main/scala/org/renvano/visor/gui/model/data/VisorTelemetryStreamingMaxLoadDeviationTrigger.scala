package org.renvano.visor.gui.model.data

import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.model.VisorGuiModel

/**
 * Telemetry for streaming maximum load deviation percentage.
 */
class VisorTelemetryStreamingMaxLoadDeviationTrigger extends VisorTelemetryTrigger(
    "streaming",
    "Load Deviation:",
    "streaming.max.load.deviation",
    <html>
        Streaming Maximum Load Deviation Should Be <b>Not More Than %s</b><font size="-3">%%</font><br/>
        <range/>
    </html>,
    "Telemetry: Streaming maximum load deviation is more than %s{%%:sb}",
    15,
    1,
    100,
    1,
    units = "{%:sb}"
) {
    override protected def check0() = {
        val streamers = VisorGuiModel.cindy.streamers.values.flatten.groupBy(_.name).values

        if (streamers.nonEmpty) {
            val loadDeviations = streamers.map(ss => {
                val loads = ss.map(s => {
                    if (s.metrics.capacity != -1)
                        s.metrics.active.toDouble * 100 / s.metrics.capacity.toDouble
                    else
                        -1.0
                }).toSeq

                if (loads.contains(-1))
                    -1.0
                else {
                    val avg = loads.sum / loads.size

                    math.sqrt(loads.map(load => math.pow(load - avg, 2)).sum / loads.size)
                }
            })

            loadDeviations.nonEmpty && loadDeviations.max > value
        }
        else
            false
    }
}
