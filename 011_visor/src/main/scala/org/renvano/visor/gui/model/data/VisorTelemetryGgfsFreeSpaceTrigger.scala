package org.renvano.visor.gui.model.data

import org.renvano.visor.gui.model.VisorGuiModel

/** Telemetry trigger with free space % check in GGFSs. */
class VisorTelemetryGgfsFreeSpaceTrigger extends VisorTelemetryTrigger(
    "hadoop",
    "Free Space:",
    "ggfs.free.space",
    "GGFS_FREE_SPACE",
    <html>
        Minimum GGFS Free Space Should Be <b>Not Less Than %s</b><font size="-3">%%</font><br/>
        <range/>
    </html>,
    <span>This trigger will check <b>minimum GGFS free space %</b> in grid.</span>,
    10, 1, 100, 1, "{%:sb}"
) {
    override protected def check() = {
        var res: Option[(AnyVal, String)] = None

        VisorGuiModel.cindy.ggfss.values.find(ggfs => {
            val m = ggfs.metrics

            val free = m.freeSpaceSize * 100d / m.totalSpaceSize

            if (free < value) {
                val pf = percent(free)
                val pv = percent(value)
                val gn = name(ggfs.name())

                res = Some(free, s"Telemetry: GGFS free space $pf for GGFS $gn is less than $pv")

                true
            }
            else
                false
        })

        res
    }
}
