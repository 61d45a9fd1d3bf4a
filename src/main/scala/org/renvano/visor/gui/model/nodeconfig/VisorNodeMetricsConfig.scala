package org.renvano.visor.gui.model.nodeconfig

/**
 * Node metrics configuration properties.
 */
trait VisorNodeMetricsConfig extends Serializable {
    /** Time interval after which a node is going to be considered out of order. */
    def expireTime: Long

    /** History size to keep. */
    def historySize: Int

    /** Frequency of metrics log printout. */
    def logFrequency: Long
}
