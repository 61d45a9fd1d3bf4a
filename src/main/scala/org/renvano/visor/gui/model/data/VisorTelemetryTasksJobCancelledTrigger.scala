package org.renvano.visor.gui.model.data

import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.model._

/**
 * Telemetry for tasks jobs cancelled.
 */
class VisorTelemetryTasksJobCancelledTrigger extends VisorTelemetryTrigger(
    "hpc",
    "Cancelled:",
    "tasks.jobs.cancelled",
    <html>
        Number Of Cancelled Job Should Be <b>Not More Than %s</b><br/>
        <range/>
    </html>,
    "Telemetry: number of cancelled job is more than %s",
    10,
    1,
    1000,
    1
) {
    override protected def check0() = {
        val sessions = VisorGuiModel.cindy.sessions()

        sessions.nonEmpty && sessions.map(_.cancels).sum > value
    }
}
