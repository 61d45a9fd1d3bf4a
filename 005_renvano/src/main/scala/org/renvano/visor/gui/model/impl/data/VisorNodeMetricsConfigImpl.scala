/*
 * Snapshots a node's metrics settings from a grid configuration into fields at construction; the
 * configuration is transient, so only the copied values are serialized.
 */
package org.renvano.visor.gui.model.impl.data

import org.renvano.grid.GridConfiguration
import org.renvano.visor.gui.model.data.VisorNodeMetricsConfig

/**
 * ''Visor'' counterpart for metrics configuration.
 */
case class VisorNodeMetricsConfigImpl(@transient c: GridConfiguration) extends VisorNodeMetricsConfig {
    assert(c != null)

    // Opaque (in sense of Scala access) members:
    val expireTime = c.getMetricsExpireTime
    val historySize = c.getMetricsHistorySize
    val logFrequency = c.getMetricsLogFrequency
}
