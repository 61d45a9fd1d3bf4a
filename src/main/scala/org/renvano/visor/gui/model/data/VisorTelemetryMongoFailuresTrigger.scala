package org.renvano.visor.gui.model.data

import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.model.VisorGuiModel

/**
 * Telemetry for MongoDB Accelerator failures.
 */
class VisorTelemetryMongoFailuresTrigger extends VisorTelemetryTrigger(
    "mongo",
    "Failures:",
    "mongo.failures",
    <html>
        Number Of MongoDB Accelerator Failures Should Be <b>Not More Than %s</b><br/>
        <range/>
    </html>,
    "Telemetry: Number of MongoDB Accelerator failures is more than %s",
    10,
    1,
    1000,
    1
) {
    override protected def check0() = {
        val mongos = VisorGuiModel.cindy.mongos

        mongos.nonEmpty && mongos.values.map(_.metrics.execMetrics.failures).sum > value
    }
}
