package org.renvano.visor.gui.model

import org.renvano.visor.gui.VisorGuiUtils._

/**
 * ==Telemetry timedout tasks trigger.==
 *
 * Triggers when number of timed out tasks is above configured threshold.
 *
 * @param mdl Visor GUI model.
 */
class VisorTelemetryTasksTimedoutTrigger(mdl: VisorGuiModel) extends VisorTelemetryTrigger(
    "Timed out:",
    "tasks.timedout",
    xmlElementToString(<html>Number Of Timed Out Tasks Should Be <b>Not More Than %s</b></html>),
    "Telemetry: number of timed out tasks is more than %s",
    10, 1, 1000, 1
) {
    override def check = {
        mdl.sessions.count(_.state == VisorTaskSessionState.TIMEDOUT) > value
    }
}
