package org.renvano.visor.gui.model.data

import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.model.VisorGuiModel

/**
 * Telemetry for MongoDB Accelerator documents deviation percentage.
 */
class VisorTelemetryDocumentsDeviationTrigger extends VisorTelemetryTrigger(
    "mongo",
    "Deviation:",
    "mongo.deviation",
    <html>
        Maximum MongoDB Documents Deviation Should Be <b>Not More Than %s</b><font size="-3">%%</font><br/>
        <range/>
    </html>,
    "Telemetry: MongoDB documents deviation is more than %s{%%:sb}",
    10,
    1,
    100,
    1,
    units = "{%:sb}"
) {
    override protected def check0() = {
        val mongos = VisorGuiModel.cindy.mongos

        if (mongos.nonEmpty) {
            val docs = mongos.mapValues(_.metrics.documents)

            val perNode = docs.values.sum / docs.size

            if (perNode > 0) {
                val deviation = docs.values.map(d => math.abs((d - perNode) * 100.0 / perNode)).max

                deviation > value
            }
            else
                false
        }
        else
            false
    }
}
