package org.renvano.visor.gui.model.data

import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.model.VisorGuiModel

/**
 * Telemetry trigger for data streaming maximum load deviation.
 */
class VisorTelemetryStreamingMaxLoadDeviationTrigger extends VisorTelemetryTrigger(
    panelId = "streaming",
    shortName = "Load Deviation:",
    longName = "streaming.max.load.deviation",
    message = xmlElementToString(
        <html>
            Streaming Maximum Load Deviation Should Be <b>Not More Than %s</b><font size="-3">%%</font><br/>
            <range/>
        </html>
    ),
    notification = "Telemetry: Streaming maximum load deviation is more than %s{%%:sb}",
    value = 15,
    minValue = 1,
    maxValue = 100,
    step = 1,
    units = "{%:sb}"
) {
    override protected def check0(): Boolean = {
        val streamers = VisorGuiModel.cindy.streamers.values.flatten.groupBy(_.name).values

        if (streamers.nonEmpty) {
            val loadDeviations = streamers.map(streamers => {
                val loads = streamers.map(s => {
                    if (s.metrics.capacity != -1) {
                        s.metrics.active.toDouble / s.metrics.capacity.toDouble
                    } else {
                        -1
                    }
                }).toSeq

                if (loads.contains(-1)) {
                    -1
                } else {
                    val avg = loads.sum / loads.size
                    math.sqrt(loads.map(l => math.pow(l - avg, 2)).sum / loads.size)
                }
            })

            if (loadDeviations.nonEmpty) {
                loadDeviations.max * 100 > value
            } else {
                false
            }
        } else {
            false
        }
    }
}
