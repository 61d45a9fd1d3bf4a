package org.renvano.visor.gui.model

import org.renvano.visor.gui.VisorGuiUtils._

/**
 * ==Telemetry maximum CPU load trigger.==
 *
 * Triggers when CPU load is above configured threshold.
 *
 * @param mdl Visor GUI model.
 */
class VisorTelemetryCpuLoadTrigger(mdl: VisorGuiModel) extends VisorTelemetryTrigger(
    "CPU Load:",
    "cpu.load",
    xmlElementToString(<html>Maximum CPU Load Should Be <b>Not More Than %s</b><font size="-3">%%</font></html>),
    "Telemetry: CPU load is more than %s{%%:sb}",
    95, 1, 100, 1, "{%:sb}"
) {
    override def check = {
        val nodes = mdl.nodes

        if (nodes.nonEmpty)
            nodes.map(_.metrics.curCpuLoad * 100).max > value
        else
            false
    }
}
