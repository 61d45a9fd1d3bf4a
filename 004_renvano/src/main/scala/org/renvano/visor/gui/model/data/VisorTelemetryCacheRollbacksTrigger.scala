package org.renvano.visor.gui.model.data

import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.model.VisorGuiModel

/**
 * Telemetry trigger for cache transactions rollbacks ratio.
 *
 * Note: if cache has no transaction - 0% used as rollbacks ratio.
 */
class VisorTelemetryCacheRollbacksTrigger extends VisorTelemetryTrigger (
    panelId = "datagrid",
    shortName = "Rollbacks:",
    longName = "cache.rollbacks",
    message = xmlElementToString(
    <html>
        Rollbacks Ratio Should Be <b>Not More Than %s</b><font size="-3">%%</font><br/>
        <range/>
    </html>
    ),
    notification = "Telemetry: cache rollbacks ratio is more than %s{%%:sb}",
    value = 10,
    minValue = 1,
    maxValue = 100,
    step = 1,
    units = "{%:sb}"
) {
    override protected def check0(): Boolean = {
        val cacheNames = VisorGuiModel.cindy.cacheNames

        if (cacheNames.nonEmpty) {
            val rollbacks = cacheNames.map(cacheName => {
                val cacheNodes = VisorGuiModel.cindy.cacheNodes(cacheName)

                if (cacheNodes.nonEmpty) {
                    cacheNodes.values.map(cache => {
                        val total = cache.txRollbacks + cache.txCommits

                        if (total > 0)
                            cache.txRollbacks * 100.0 / total
                        else
                            0
                    }).sum / cacheNodes.size
                }
                else
                    0
            }).max

            rollbacks > value
        }
        else
            false
    }
}
