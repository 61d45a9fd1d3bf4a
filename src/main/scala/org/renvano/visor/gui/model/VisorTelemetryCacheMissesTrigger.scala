package org.renvano.visor.gui.model

import org.renvano.visor.gui.VisorGuiUtils._

/**
 * ==Telemetry cache misses ratio trigger.==
 *
 * Triggers when misses ratio is above configured threshold.
 *
 * @param mdl Visor GUI model.
 */
class VisorTelemetryCacheMissesTrigger(mdl: VisorGuiModel) extends VisorTelemetryTrigger(
    "Misses:",
    "cache.misses",
    xmlElementToString(<html>Cache Misses Ratio Should Be <b>Not More Than %s</b><font size="-3">%%</font></html>),
    "Telemetry: cache misses ratio is more than %s{%%:sb}",
    30, 1, 1000, 1, "{%:sb}"
) {
    override def check = {
        val cacheNames = mdl.cacheNames

        if (cacheNames.nonEmpty) {
            val misses = cacheNames.map(cacheName => {
                val cacheNodes = mdl.cacheNodes(cacheName)

                if (cacheNodes.nonEmpty) {
                    cacheNodes.values.map(cache => {
                        val total = cache.misses + cache.hits

                        if (total > 0)
                            cache.misses * 100.0 / total
                        else
                            0
                    }).sum / cacheNodes.size
                }
                else
                    0d
            }).max

            misses > value
        }
        else
            false
    }
}
