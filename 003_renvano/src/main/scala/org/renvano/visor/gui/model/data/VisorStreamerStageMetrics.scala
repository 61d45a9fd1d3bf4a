package org.renvano.visor.gui.model.data

/**
 * Streamer stage metrics.
 */
trait VisorStreamerStageMetrics extends Serializable {
    /** Minimum execution time. */
    def minExecutionTime: Long

    /** Average execution time. */
    def avgExecutionTime: Long

    /** Maximum execution time. */
    def maxExecutionTime: Long

    /** Minimum waiting time. */
    def minWaitingTime: Long

    /** Average waiting time. */
    def avgWaitingTime: Long

    /** Maximum waiting time. */
    def maxWaitingTime: Long

    /** Total number of executed stages. */
    def executed: Long

    /** Throughput in second. */
    def throughput: Long

    /** Total number of execution failures. */
    def failures: Int

    /** Percent of execution failures. */
    def failuresFreq: Int

    /** Whether or not stage is currently executing. */
    def executing: Boolean
}
