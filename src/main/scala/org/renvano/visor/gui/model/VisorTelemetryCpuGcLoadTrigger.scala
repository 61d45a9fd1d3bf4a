package org.renvano.visor.gui.model

import org.renvano.visor.gui.VisorGuiUtils._

/**
 * ==Telemetry maximum GC CPU load trigger.==
 *
 * Triggers when GC CPU load is above configured threshold.
 *
 * @param mdl Visor GUI model.
 */
class VisorTelemetryCpuGcLoadTrigger(mdl: VisorGuiModel) extends VisorTelemetryTrigger(
    "GC Load:",
    "gc.load",
    xmlElementToString(<html>Maximum GC Load Should Be <b>Not More Than %s</b><font size="-3">%%</font></html>),
    "Telemetry: GC load is more than %s{%%:sb}",
    5, 1, 100, 1, "{%:sb}"
) {
    override def check = {
        val nodes = mdl.nodes

        if (nodes.nonEmpty)
            nodes.map(_.metrics.curGcCpuLoad * 100).max > value
        else
            false
    }
}
