package org.renvano.visor.gui.model.data

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils._

/**
 * MongoDB maximum query time telemetry.
 */
class VisorTelemetryMaxQueryTimeTrigger extends VisorMongoTimeTelemetryTrigger(
    "Max Query Time:",
    "mongo.maxQueryTime",
    <html>
        Max Query Time Should Be <b>Not More Than %s</b> Milliseconds<br/>
        <range/>
    </html>,
    "Telemetry: Max query time is more than %s milliseconds",
    5000
) {
    @impl protected def metric(m: VisorMongoExecutionMetrics) = m.maxQueryTime
}
