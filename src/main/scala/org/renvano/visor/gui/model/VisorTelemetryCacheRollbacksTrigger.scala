package org.renvano.visor.gui.model

import org.renvano.visor.gui.VisorGuiUtils._

/**
 * ==Telemetry cache rollbacks ratio trigger.==
 *
 * Triggers when rollbacks ratio is above configured threshold.
 *
 * @param mdl Visor GUI model.
 */
class VisorTelemetryCacheRollbacksTrigger(mdl: VisorGuiModel) extends VisorTelemetryTrigger(
    "Rollbacks:",
    "cache.rollbacks",
    xmlElementToString(<html>Rollbacks Ratio Should Be <b>Not More Than %s</b><font size="-3">%%</font></html>),
    "Telemetry: cache rollbacks ratio is more than %s{%%:sb}",
    10, 1, 1000, 1, "{%:sb}"
) {
    override def check = {
        val cacheNames = mdl.cacheNames

        if (cacheNames.nonEmpty) {
            val rollbacks = cacheNames.map(cacheName => {
                val cacheNodes = mdl.cacheNodes(cacheName)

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
                    0d
            }).max

            rollbacks > value
        }
        else
            false
    }
}
