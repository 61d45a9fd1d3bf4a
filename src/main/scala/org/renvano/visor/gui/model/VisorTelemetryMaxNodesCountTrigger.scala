package org.renvano.visor.gui.model

import org.renvano.visor.gui.VisorGuiUtils._

/**
 * ==Telemetry maximum nodes count trigger.==
 *
 * Triggers when nodes count is above configured threshold.
 */
class VisorTelemetryMaxNodesCountTrigger(mdl: VisorGuiModel) extends VisorTelemetryTrigger(
    "Max:",
    "nodes.max",
    xmlElementToString(<html>Nodes Count Should Be <b>Not More Than %s</b></html>),
    "Telemetry: nodes count is more than %s",
    10, 1, 10000, 1
) {
    override def check = {
        mdl.nodes.size > value
    }
}
