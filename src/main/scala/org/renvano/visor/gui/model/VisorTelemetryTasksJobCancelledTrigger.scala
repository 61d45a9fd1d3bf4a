package org.renvano.visor.gui.model

import org.renvano.visor.gui.VisorGuiUtils._

/**
 * ==Telemetry cancelled jobs trigger.==
 *
 * Triggers when number of cancelled jobs is above configured threshold.
 *
 * @param mdl Visor GUI model.
 */
class VisorTelemetryTasksJobCancelledTrigger(mdl: VisorGuiModel) extends VisorTelemetryTrigger(
    "Cancelled:",
    "tasks.jobs.cancelled",
    xmlElementToString(<html>Number Of Cancelled Job Should Be <b>Not More Than %s</b></html>),
    "Telemetry: number of cancelled job is more than %s",
    10, 1, 1000, 1
) {
    override def check = {
        val sessions = mdl.sessions

        if (sessions.nonEmpty)
            sessions.map(_.cancels).sum > value
        else
            false
    }
}
