package org.renvano.visor.gui.model.inproc

import org.renvano.grid.streamer.GridStreamerStageMetrics
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.model.VisorStreamerStageMetrics

/**
 * Per-node streamer stage metrics.
 *
 * @param impl Streamer stage metrics to take values from.
 */
class VisorStreamerStageMetricsImpl(impl: GridStreamerStageMetrics) extends VisorStreamerStageMetrics {
    /** @see `org.renvano.visor` impl. */
    @impl val minExecutionTime = impl.minimumExecutionTime()

    /** @see `org.renvano.visor` impl. */
    @impl val avgExecutionTime = impl.averageExecutionTime()

    /** @see `org.renvano.visor` impl. */
    @impl val maxExecutionTime = impl.maximumExecutionTime()

    /** @see `org.renvano.visor` impl. */
    @impl val minWaitingTime = impl.minimumWaitingTime()

    /** @see `org.renvano.visor` impl. */
    @impl val avgWaitingTime = impl.averageWaitingTime()

    /** @see `org.renvano.visor` impl. */
    @impl val maxWaitingTime = impl.maximumWaitingTime()

    /** @see `org.renvano.visor` impl. */
    @impl val executed = impl.totalExecutionCount()

    /** @see `org.renvano.visor` impl. */
    @impl val failures = impl.failuresCount()

    /** @see `org.renvano.visor` impl. */
    @impl val executing = impl.executing()

    /** @see `org.renvano.visor` impl. */
    @impl var throughput: Long = -1L

    /** @see `org.renvano.visor` impl. */
    @impl var failuresFreq: Int = -1
}
