package org.renvano.visor.gui.model

import org.renvano.visor.gui.VisorGuiUtils._

/**
 * ==Telemetry maximum used heap trigger.==
 *
 * Triggers when used heap ratio is above configured threshold.
 *
 * @param mdl Visor GUI model.
 */
class VisorTelemetryUsedHeapTrigger(mdl: VisorGuiModel) extends VisorTelemetryTrigger(
    "Used Heap:",
    "used.heap",
    xmlElementToString(<html>Maximum Heap Usage Should Be <b>Not More Than %s</b><font size="-3">%%</font></html>),
    "Telemetry: heap usage is more than %s{%%:sb}",
    90, 1, 100, 1, "{%:sb}"
) {
    override def check = {
        val nodes = mdl.nodes

        if (nodes.nonEmpty)
            nodes.map(n ⇒ {
                val met = n.metrics

                met.heapMemoryUsed * 100.0 / met.heapMemoryMaximum
            }).max > value
        else
            false
    }
}
