/*
 * Copies a stage's execution and waiting times, execution and failure counts, and executing state
 * from the given stage metrics into fields at construction.
 */
package org.renvano.visor.gui.model.impl.data

import org.renvano.grid.streamer.GridStreamerStageMetrics
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.model.data.VisorStreamerStageMetrics

/**
 * Streamer stage metrics.
 */
@SerialVersionUID(0L)
class VisorStreamerStageMetricsImpl(impl: GridStreamerStageMetrics) extends VisorStreamerStageMetrics {
    @impl val minExecutionTime = impl.minimumExecutionTime
    @impl val avgExecutionTime = impl.averageExecutionTime
    @impl val maxExecutionTime = impl.maximumExecutionTime
    @impl val minWaitingTime = impl.minimumWaitingTime
    @impl val avgWaitingTime = impl.averageWaitingTime
    @impl val maxWaitingTime = impl.maximumWaitingTime
    @impl val executed = impl.totalExecutionCount
    @impl val failures = impl.failuresCount
    @impl val executing = impl.executing
    /**
     * Unlike the fields above, throughput and failuresFreq are not read from the stage metrics.
     * They start at -1 and are vars, so they can be assigned after construction.
     */
    @impl var throughput: Long = -1
    @impl var failuresFreq: Int = -1
}
