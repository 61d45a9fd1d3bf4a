package org.renvano.visor.gui.model.data

import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.model.VisorGuiModel

/**
 * Telemetry for GGFS free space percentage.
 */
class VisorTelemetryGgfsFreeSpaceTrigger extends VisorTelemetryTrigger(
    "hadoop",
    "Free Space:",
    "ggfs.free.space",
    <html>
        Minimum GGFS Free Space Should Be <b>Not Less Than %s</b><font size="-3">%%</font><br/>
        <range/>
    </html>,
    "Telemetry: GGFS free space is less than %s{%%:sb}",
    10,
    1,
    100,
    1,
    units = "{%:sb}"
) {
    override protected def check0() = {
        val ggfss = VisorGuiModel.cindy.allGgfs().map(_._1)

        if (ggfss.nonEmpty) {
            val free = ggfss.map(ggfs => {
                val m = ggfs.metrics

                m.freeSpaceSize * 100.0 / m.totalSpaceSize
            }).min

            free < value
        }
        else
            false
    }
}
