package org.renvano.visor.gui.model.data

import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.model.VisorGuiModel

/**
 * Telemetry for cache rollbacks percentage.
 */
class VisorTelemetryCacheRollbacksTrigger extends VisorTelemetryTrigger(
    "database",
    "Rollbacks:",
    "cache.rollbacks",
    <html>
        Rollbacks Ratio Should Be <b>Not More Than %s</b><font size="-3">%%</font><br/>
        <range/>
    </html>,
    "Telemetry: cache rollbacks ratio is more than %s{%%:sb}",
    10,
    1,
    100,
    1,
    units = "{%:sb}"
) {
    override protected def check0() = {
        val cacheNames = VisorGuiModel.cindy.cacheNames()

        if (cacheNames.nonEmpty) {
            val rollbacks =
                cacheNames.map(cacheName => {
                    val cacheNodes = VisorGuiModel.cindy.cacheNodes(cacheName)

                    if (cacheNodes.nonEmpty) {
                        cacheNodes.values.map(cache => {
                            val total = cache.txRollbacks + cache.txCommits

                            if (total > 0) cache.txRollbacks * 100.0 / total else 0.0
                        }).sum / cacheNodes.size
                    }
                    else
                        0.0
                }).max

            rollbacks > value
        }
        else
            false
    }
}
