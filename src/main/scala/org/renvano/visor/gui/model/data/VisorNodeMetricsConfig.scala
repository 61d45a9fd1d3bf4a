package org.renvano.visor.gui.model.data

/**
 * Data transfer object for node metrics configuration properties.
 */
trait VisorNodeMetricsConfig extends Serializable {
    /** Time interval metrics will be kept in memory. */
    val expireTime: Long

    /** Maximum number of values for every metric will be kept in memory. */
    val historySize: Int

    /** Frequency of metrics log printout. */
    val logFrequency: Long
}
