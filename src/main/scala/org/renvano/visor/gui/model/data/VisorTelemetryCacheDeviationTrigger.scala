package org.renvano.visor.gui.model.data

import org.renvano.grid.cache.GridCacheMode._
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.model.VisorGuiModel

/**
 * Telemetry for cache partitions deviation percentage.
 */
class VisorTelemetryCacheDeviationTrigger extends VisorTelemetryTrigger(
    "database",
    "Deviation:",
    "cache.parts.deviation",
    <html>
        Maximum Cache Partitions Deviation Should Be <b>Not More Than %s</b><font size="-3">%%</font><br/>
        <range/>
    </html>,
    "Telemetry: cache partitions deviation is more than %s{%%:sb}",
    10,
    1,
    100,
    1,
    units = "{%:sb}"
) {
    override protected def check0() = {
        val cacheNames = VisorGuiModel.cindy.cacheNames()

        if (cacheNames.nonEmpty) {
            val dev = cacheNames.map(cacheName => {
                val cacheNodes = VisorGuiModel.cindy.cacheNodes(cacheName).filter(_._2.mode == PARTITIONED)

                if (cacheNodes.nonEmpty) {
                    val cache = cacheNodes.head._2

                    val partsPerNode = cache.partitions.toDouble / cacheNodes.size

                    cacheNodes.values.map(cache => {
                        val nodeParts = cache.primaryPartitions.foldLeft(0)((b, a) => b + 1)

                        math.abs((nodeParts - partsPerNode) * 100.0 / partsPerNode)
                    }).max
                }
                else
                    0.0
            }).max

            dev > value
        }
        else
            false
    }
}
