package org.renvano.visor.gui.model.inproc.nodeconfig

import org.renvano.grid.GridConfiguration
import org.renvano.visor.gui.model.nodeconfig.VisorNodeMetricsConfig

/**
 * Grid metrics configuration data.
 *
 * @param c Grid configuration.
 */
case class VisorNodeMetricsConfigImpl(@transient c: GridConfiguration) extends VisorNodeMetricsConfig {
    // Null fails here, before the three getters below would dereference it.
    assert(c != null)

    val expireTime = c.getMetricsExpireTime
    val historySize = c.getMetricsHistorySize
    val logFrequency = c.getMetricsLogFrequency
}
