package org.renvano.visor.gui.model.data

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils._

/**
 * MongoDB average update time telemetry.
 */
class VisorTelemetryAverageUpdateTimeTrigger extends VisorMongoTimeTelemetryTrigger(
    "Avg Update Time:",
    "mongo.avgUpdateTime",
    <html>
        Average Update Time Should Be <b>Not More Than %s</b> Milliseconds<br/>
        <range/>
    </html>,
    "Telemetry: Average update time is more than %s milliseconds",
    3000
) {
    @impl protected def metric(m: VisorMongoExecutionMetrics) = m.avgUpdateTime
}
