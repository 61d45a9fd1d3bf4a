package org.renvano.visor.gui.model.impl.data

import org.renvano.grid.GridConfiguration
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.model.data.VisorNodeMetricsConfig

/**
 * Data transfer object for node metrics configuration properties.
 */
@SerialVersionUID(0L)
case class VisorNodeMetricsConfigImpl(@transient c: GridConfiguration) extends VisorNodeMetricsConfig {
    // Values are read eagerly because c is transient. Only the copied fields survive
    // serialization, and a deserialized copy holds null in c.
    assert(c != null)

    /** Metrics expire time. */
    @impl val expireTime: Long = c.getMetricsExpireTime

    /** Size of metrics history. */
    @impl val historySize: Int = c.getMetricsHistorySize

    /** Frequency of metrics log printout. */
    @impl val logFrequency: Long = c.getMetricsLogFrequency
}
