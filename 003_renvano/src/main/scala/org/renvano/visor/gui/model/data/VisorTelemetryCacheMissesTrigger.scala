package org.renvano.visor.gui.model.data

import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.model.VisorGuiModel

/**
 * Telemetry for cache misses percentage.
 */
class VisorTelemetryCacheMissesTrigger extends VisorTelemetryTrigger(
    "database",
    "Misses:",
    "cache.misses",
    <html>
        Cache Misses Ratio Should Be <b>Not More Than %s</b><font size="-3">%%</font><br/>
        <range/>
    </html>,
    "Telemetry: cache misses ratio is more than %s{%%:sb}",
    30,
    1,
    100,
    1,
    units = "{%:sb}"
) {
    override protected def check0() = {
        val cacheNames = VisorGuiModel.cindy.cacheNames()

        if (cacheNames.nonEmpty) {
            val misses =
                cacheNames.map(cacheName => {
                    val cacheNodes = VisorGuiModel.cindy.cacheNodes(cacheName)

                    if (cacheNodes.nonEmpty) {
                        cacheNodes.values.map(cache => {
                            val total = cache.misses + cache.hits

                            if (total > 0) cache.misses * 100.0 / total else 0.0
                        }).sum / cacheNodes.size
                    }
                    else
                        0.0
                }).max

            misses > value
        }
        else
            false
    }
}
