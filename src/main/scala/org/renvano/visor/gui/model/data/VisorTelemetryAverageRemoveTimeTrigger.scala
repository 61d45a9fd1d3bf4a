package org.renvano.visor.gui.model.data

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils._

/**
 * MongoDB average remove time telemetry.
 */
class VisorTelemetryAverageRemoveTimeTrigger extends VisorMongoTimeTelemetryTrigger(
    "Avg Remove Time:",
    "mongo.avgRemoveTime",
    <html>
        Average Remove Time Should Be <b>Not More Than %s</b> Milliseconds<br/>
        <range/>
    </html>,
    "Telemetry: Average remove time is more than %s milliseconds",
    3000
) {
    @impl protected def metric(m: VisorMongoExecutionMetrics) = m.avgRemoveTime
}
