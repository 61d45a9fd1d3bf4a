package org.renvano.visor.gui.model.data

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils._

/**
 * MongoDB average insert time telemetry.
 */
class VisorTelemetryAverageInsertTimeTrigger extends VisorMongoTimeTelemetryTrigger(
    "Avg Insert Time:",
    "mongo.avgInsertTime",
    <html>
        Average Insert Time Should Be <b>Not More Than %s</b> Milliseconds<br/>
        <range/>
    </html>,
    "Telemetry: Average insert time is more than %s milliseconds",
    3000    ) {
    @impl protected def metric(m: VisorMongoExecutionMetrics) = m.avgInsertTime
}
