package org.renvano.visor.gui.model

import org.renvano.grid.cache.GridCacheMode
import org.renvano.visor.gui.VisorGuiUtils._

import scala.math._

/**
 * ==Telemetry cache deviation trigger.==
 *
 * Triggers when maximum deviation of primary partitions per node of partitioned caches is above configured threshold.
 *
 * @param mdl Visor GUI model.
 */
class VisorTelemetryCacheDeviationTrigger(mdl: VisorGuiModel) extends VisorTelemetryTrigger(
    "Deviation:",
    "cache.parts.deviation",
    xmlElementToString(<html>Maximum Cache Partitions Deviation Should Be <b>Not More Than %s</b><font size="-3">%%</font></html>),
    "Telemetry: cache partitions deviation is more than %s{%%:sb}",
    10, 1, 100, 1, "{%:sb}"
) {
    override def check = {
        val cacheNames = mdl.cacheNames

        val dev = if (cacheNames.nonEmpty) {
            cacheNames.map(cacheName => {
                val cacheNodes = mdl.cacheNodes(cacheName).filter(_._2.mode == GridCacheMode.PARTITIONED)

                if (cacheNodes.nonEmpty) {
                    val cache = cacheNodes.head._2

                    val partsPerNode =  cache.partitions.toDouble / cacheNodes.size

                    cacheNodes.values.map(c => {
                        val nodeParts = c.primaryPartitions.foldLeft(0)((b, i) => b + 1)

                        abs((nodeParts - partsPerNode) * 100.0 / partsPerNode)
                    }).max
                }
                else
                    0d
            }).max
        }
        else
            0

        dev > value
    }
}
