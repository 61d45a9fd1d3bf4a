package org.renvano.visor.gui.model.data

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils._

/**
 * MongoDB maximum insert time telemetry.
 */
class VisorTelemetryMaxInsertTimeTrigger extends VisorMongoTimeTelemetryTrigger(
    "Max Insert Time:",
    "mongo.maxInsertTime",
    <html>
        Max Insert Time Should Be <b>Not More Than %s</b> Milliseconds<br/>
        <range/>
    </html>,
    "Telemetry: Max insert time is more than %s milliseconds",
    5000
) {
    @impl protected def metric(m: VisorMongoExecutionMetrics) = m.maxInsertTime
}
