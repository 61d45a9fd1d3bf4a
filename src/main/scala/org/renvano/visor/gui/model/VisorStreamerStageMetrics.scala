package org.renvano.visor.gui.model

/**
 * Streamer stage metrics snapshot.
 */
trait VisorStreamerStageMetrics {
    /**
     * Minimum stage execution time in milliseconds.
     */
    def minExecutionTime: Long

    /**
     * Maximum stage execution time in milliseconds.
     */
    def maxExecutionTime: Long

    /**
     * Average stage execution time in milliseconds.
     */
    def avgExecutionTime: Long

    /**
     * Minimum time in milliseconds stage execution spent waiting in queue.
     */
    def minWaitingTime: Long

    /**
     * Maximum time in milliseconds stage execution spent waiting in queue.
     */
    def maxWaitingTime: Long

    /**
     * Average time in milliseconds stage execution spent waiting in queue.
     */
    def avgWaitingTime: Long

    /**
     * Total number of executions for stage.
     */
    def executed: Long

    /**
     * Throughput for stage.
     */
    def throughput: Long

    /**
     * Total number of failures.
     */
    def failures: Int

    /**
     * Failures frequency.
     */
    def failuresFreq: Int

    /**
     * Whether this stage is currently executing.
     */
    def executing: Boolean
}
