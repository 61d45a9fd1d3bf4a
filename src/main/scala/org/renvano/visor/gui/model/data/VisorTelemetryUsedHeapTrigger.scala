package org.renvano.visor.gui.model.data

import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.model.VisorGuiModel

/**
 * Telemetry for used heap percentage.
 */
class VisorTelemetryUsedHeapTrigger extends VisorTelemetryTrigger(
    "hpc",
    "Used Heap:",
    "used.heap",
    <html>
        Maximum Heap Usage Should Be <b>Not More Than %s</b><font size="-3">%%</font><br/>
        <range/>
    </html>,
    "Telemetry: heap usage is more than %s{%%:sb}",
    90,
    1,
    100,
    1,
    units = "{%:sb}"
) {
    override protected def check0() = {
        val nodes = VisorGuiModel.cindy.nodes()

        nodes.nonEmpty && nodes.map(n => n.metrics.heapMemoryUsed * 100.0 / n.metrics.heapMemoryMaximum).max > value
    }
}
