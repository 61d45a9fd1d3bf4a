package org.renvano.visor.gui.model.data

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils._

/**
 * MongoDB maximum remove time telemetry.
 */
class VisorTelemetryMaxRemoveTimeTrigger extends VisorMongoTimeTelemetryTrigger(
    "Max Remove Time:",
    "mongo.maxRemoveTime",
    <html>
        Max Remove Time Should Be <b>Not More Than %s</b> Milliseconds<br/>
        <range/>
    </html>,
    "Telemetry: Max remove time is more than %s milliseconds",
    3000) {
    @impl protected def metric(m: VisorMongoExecutionMetrics) = m.maxRemoveTime
}
