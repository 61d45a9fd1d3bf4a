/*
 * Builds an immutable record of a streamer's metrics for the GUI model. The companion apply reads
 * the streamer's metrics object once and passes the executor capacity, stage execution counts,
 * pipeline and query min/avg/max times and node counts, and a total window size into the
 * constructor. The arguments are positional, so their order must match the constructor's parameter
 * order exactly.
 */
package org.renvano.visor.gui.model.impl.data

import org.renvano.grid.streamer.GridStreamer
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.model.data.VisorStreamerMetrics

import scala.collection.JavaConversions._

/**
 * Streamer metrics data.
 */
@SerialVersionUID(0L)
class VisorStreamerMetricsImpl(
    @impl val capacity: Int,
    @impl val active: Int,
    @impl val waiting: Int,
    @impl val pipelineMinExecutionTime: Long,
    @impl val pipelineAvgExecutionTime: Long,
    @impl val pipelineMaxExecutionTime: Long,
    @impl val pipelineMinExecutionNodes: Int,
    @impl val pipelineAvgExecutionNodes: Int,
    @impl val pipelineMaxExecutionNodes: Int,
    @impl val queryMinExecutionTime: Long,
    @impl val queryAvgExecutionTime: Long,
    @impl val queryMaxExecutionTime: Long,
    @impl val queryMinExecutionNodes: Int,
    @impl val queryAvgExecutionNodes: Int,
    @impl val queryMaxExecutionNodes: Int,
    @impl val windowSize: Int
)
    extends VisorStreamerMetrics
{
    // No-op.
}

/**
 * Companion object that does initialization of the data.
 */
object VisorStreamerMetricsImpl extends Serializable {
    def apply(streamer: GridStreamer): VisorStreamerMetricsImpl = {
        // A null streamer is rejected here, before any metrics call is made on it.
        assert(streamer != null)

        // Metrics are fetched once, so every constructor argument comes from the same metrics
        // object.
        val m = streamer.metrics()

        // The last argument adds up the size of every window: windows of sizes 3 and 5 give a
        // windowSize of 8, and no windows give 0. The JavaConversions import lets map and sum run
        // on the collection returned by windowMetrics.
        new VisorStreamerMetricsImpl(
            m.executorServiceCapacity(),
            m.stageActiveExecutionCount(),
            m.stageWaitingExecutionCount(),
            m.pipelineMinimumExecutionTime(),
            m.pipelineAverageExecutionTime(),
            m.pipelineMaximumExecutionTime(),
            m.pipelineMinimumExecutionNodes(),
            m.pipelineAverageExecutionNodes(),
            m.pipelineMaximumExecutionNodes(),
            m.queryMinimumExecutionTime(),
            m.queryAverageExecutionTime(),
            m.queryMaximumExecutionTime(),
            m.queryMinimumExecutionNodes(),
            m.queryAverageExecutionNodes(),
            m.queryMaximumExecutionNodes(),
            m.windowMetrics().map(_.size()).sum
        )
    }
}
