package org.renvano.visor.gui.model

/**
 * Streamer metrics snapshot.
 */
trait VisorStreamerMetrics {
    /** Total number of active stage executions. */
    def active: Int

    /** Total number of waiting stage submissions. */
    def waiting: Int

    /** Maximum allowed number of parallel stage executions. */
    def capacity: Int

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
     * Minimum number of nodes that participated in a stage execution.
     */
    def minExecutionNodes: Int

    /**
     * Maximum number of nodes that participated in a stage execution.
     */
    def maxExecutionNodes: Int

    /**
     * Average number of nodes that participated in a stage execution.
     */
    def avgExecutionNodes: Int

    /**
     * Per-node stage submission window size.
     */
    def windowSize: Int
}
