package org.renvano.visor.gui.model.data

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils._

/**
 * MongoDB maximum update time telemetry.
 */
class VisorTelemetryMaxUpdateTimeTrigger extends VisorMongoTimeTelemetryTrigger(
    "Max Update Time:",
    "mongo.maxUpdateTime",
    <html>
        Max Update Time Should Be <b>Not More Than %s</b> Milliseconds<br/>
        <range/>
    </html>,
    "Telemetry: Max update time is more than %s milliseconds",
    5000
) {
    @impl protected def metric(m: VisorMongoExecutionMetrics) = m.maxUpdateTime
}
