package org.renvano.visor.gui.model

import org.renvano.visor.gui.VisorGuiUtils._

/**
 * ==Telemetry tasks failed trigger.==
 *
 * Triggers when number of failed tasks is above configured threshold.
 *
 * @param mdl Visor GUI model.
 */
class VisorTelemetryTasksFailedTrigger(mdl: VisorGuiModel) extends VisorTelemetryTrigger(
    "Failed:",
    "tasks.failed",
    xmlElementToString(<html>Number Of Failed Tasks Should Be <b>Not More Than %s</b></html>),
    "Telemetry: number of failed tasks is more than %s",
    10, 1, 1000, 1
) {
    override def check = {
        mdl.sessions.count(_.state == VisorTaskSessionState.FAILED) > value
    }
}
