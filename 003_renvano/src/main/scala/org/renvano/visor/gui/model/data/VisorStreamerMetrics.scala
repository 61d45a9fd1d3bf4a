package org.renvano.visor.gui.model.data

/**
 * Streamer metrics snapshot.
 */
trait VisorStreamerMetrics extends Serializable {
    /** Number of currently active batches. */
    def active: Int

    /** Number of batches waiting in queue. */
    def waiting: Int

    /** Total streamer pool size. */
    def capacity: Int

    /** Minimum time to execute streamer pipeline. */
    def pipelineMinExecutionTime: Long

    /** Average time to execute streamer pipeline . */
    def pipelineAvgExecutionTime: Long

    /** Maximum time to execute streamer pipeline . */
    def pipelineMaxExecutionTime: Long

    /** Minimum execution nodes count. */
    def pipelineMinExecutionNodes: Int

    /** Average execution nodes count. */
    def pipelineAvgExecutionNodes: Int

    /** Maximum execution nodes count. */
    def pipelineMaxExecutionNodes: Int

    /** Minimum time to execute streamer query. */
    def queryMinExecutionTime: Long

    /** Average time to execute streamer query. */
    def queryAvgExecutionTime: Long

    /** Maximum time to execute streamer query. */
    def queryMaxExecutionTime: Long

    /** Minimum query execution nodes count. */
    def queryMinExecutionNodes: Int

    /** Average query execution nodes count. */
    def queryAvgExecutionNodes: Int

    /** Maximum query execution nodes count. */
    def queryMaxExecutionNodes: Int

    /** Window size for metrics sampling. */
    def windowSize: Int
}
