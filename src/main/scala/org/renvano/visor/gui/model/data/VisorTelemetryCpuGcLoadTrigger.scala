package org.renvano.visor.gui.model.data

import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.model.VisorGuiModel

/**
 * Telemetry for CPU GC load.
 */
class VisorTelemetryCpuGcLoadTrigger extends VisorTelemetryTrigger(
    "hpc",
    "GC Load:",
    "gc.load",
    <html>
        Maximum GC Load Should Be <b>Not More Than %s</b><font size="-3">%%</font><br/>
        <range/>
    </html>,
    "Telemetry: GC load is more than %s{%%:sb}",
    5,
    1,
    100,
    1,
    units = "{%:sb}"
) {
    override protected def check0() = {
        val nodes = VisorGuiModel.cindy.nodes()

        nodes.nonEmpty && nodes.map(_.metrics.curGcCpuLoad * 100).max > value
    }
}
