package org.renvano.visor.gui.model.data

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils._

/**
 * MongoDB average query time telemetry.
 */
class VisorTelemetryAverageQueryTimeTrigger extends VisorMongoTimeTelemetryTrigger(
    "Avg Query Time:",
    "mongo.avgQueryTime",
    <html>
        Average Query Time Should Be <b>Not More Than %s</b> Milliseconds<br/>
        <range/>
    </html>,
    "Telemetry: Average query time is more than %s milliseconds",
    3000
) {
    @impl protected def metric(m: VisorMongoExecutionMetrics) = m.avgQueryTime
}
