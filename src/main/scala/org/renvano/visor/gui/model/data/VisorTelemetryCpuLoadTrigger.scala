package org.renvano.visor.gui.model.data

import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.model.VisorGuiModel

/**
 * Telemetry for CPU usage.
 */
class VisorTelemetryCpuLoadTrigger extends VisorTelemetryTrigger(
    "hpc",
    "CPU Load:",
    "cpu.load",
    <html>
        Maximum CPU Load Should Be <b>Not More Than %s</b><font size="-3">%%</font><br/>
        <range/>
    </html>,
    "Telemetry: CPU load is more than %s{%%:sb}",
    95,
    1,
    100,
    1,
    units = "{%:sb}"
) {
    override protected def check0() = {
        val nodes = VisorGuiModel.cindy.nodes()

        nodes.nonEmpty && nodes.map(_.metrics.curCpuLoad * 100).max > value
    }
}
