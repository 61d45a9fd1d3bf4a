package org.renvano.visor.gui.model

import org.renvano.visor.gui.VisorGuiUtils._

/**
 * ==Telemetry GGFS free space trigger.==
 *
 * Triggers when GGFS free space is below configured threshold.
 *
 * @param mdl Visor GUI model.
 */
class VisorTelemetryGgfsFreeSpaceTrigger(mdl: VisorGuiModel) extends VisorTelemetryTrigger(
    "Free Space:",
    "ggfs.free.space",
    xmlElementToString(<html>Minimum GGFS Free Space Should Be <b>Not Less Than %s</b><font size="-3">%%</font></html>),
    "Telemetry: GGFS free space is less than %s{%%:sb}",
    10,1, 100, 1, "{%:sb}"
) {
    override def check = {
        val ggfss = mdl.allGgfs.map(_._1)

        if (ggfss.nonEmpty) {
            val free = ggfss.map(fs => {
                val m = fs.metrics

                m.freeSpaceSize * 100.0 / m.totalSpaceSize
            }).min

            free < value
        }
        else
            false
    }
}
