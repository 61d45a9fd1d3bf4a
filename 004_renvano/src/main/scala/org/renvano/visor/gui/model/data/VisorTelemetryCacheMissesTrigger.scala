package org.renvano.visor.gui.model.data

import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.model.VisorGuiModel

/**
 * Telemetry trigger for cache misses ratio.
 *
 * Note: if cache has no reads - 0% used as miss ratio.
 */
class VisorTelemetryCacheMissesTrigger extends VisorTelemetryTrigger (
    panelId = "datagrid",
    shortName = "Misses:",
    longName = "cache.misses",
    message = xmlElementToString(
        <html>
            Cache Misses Ratio Should Be <b>Not More Than %s</b><font size="-3">%%</font><br/>
            <range/>
        </html>
    ),
    notification = "Telemetry: cache misses ratio is more than %s{%%:sb}",
    value = 30,
    minValue = 1,
    maxValue = 100,
    step = 1,
    units = "{%:sb}"
) {
    override protected def check0(): Boolean = {
        val cacheNames = VisorGuiModel.cindy.cacheNames

        if (cacheNames.nonEmpty) {
            val misses = cacheNames.map(cacheName => {
                val cacheNodes = VisorGuiModel.cindy.cacheNodes(cacheName)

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
                    0
            }).max

            misses > value
        }
        else
            false
    }
}
