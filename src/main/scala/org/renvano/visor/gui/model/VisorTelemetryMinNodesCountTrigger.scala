package org.renvano.visor.gui.model

import org.renvano.visor.gui.VisorGuiUtils._

/**
 * ==Telemetry minimum nodes count trigger.==
 *
 * Triggers when nodes count is below configured threshold.
 *
 * @param mdl Visor GUI model.
 */
class VisorTelemetryMinNodesCountTrigger(mdl: VisorGuiModel) extends VisorTelemetryTrigger(
    "Min:",
    "nodes.min",
    xmlElementToString(<html>Nodes Count Should Be <b>Not Less Than %s</b></html>),
    "Telemetry: nodes count is less than %s",
    2, 1, 10000, 1
) {
    override def check = {
        mdl.nodes.size < value
    }
}
