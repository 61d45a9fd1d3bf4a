package org.renvano.visor.gui.model.inproc

import org.renvano.grid.streamer.GridStreamer
import org.renvano.grid.util.scala.impl
import scala.collection.JavaConversions._
import org.renvano.visor.gui.model.VisorStreamerMetrics

/**
 * Streamer metrics.
 *
 * @param impl Streamer to take metrics from.
 */
class VisorStreamerMetricsImpl(impl: GridStreamer) extends VisorStreamerMetrics {
    /** @see `org.renvano.visor` impl. */
    @impl val capacity = impl.metrics().executorServiceCapacity()

    /** @see `org.renvano.visor` impl. */
    @impl val active = impl.metrics().stageActiveExecutionCount()

    /** @see `org.renvano.visor` impl. */
    @impl val waiting = impl.metrics().stageWaitingExecutionCount()

    /** @see `org.renvano.visor` impl. */
    @impl val minExecutionTime = impl.metrics().pipelineMinimumExecutionTime()

    /** @see `org.renvano.visor` impl. */
    @impl val avgExecutionTime = impl.metrics().pipelineAverageExecutionTime()

    /** @see `org.renvano.visor` impl. */
    @impl val maxExecutionTime = impl.metrics().pipelineMaximumExecutionTime()

    /** @see `org.renvano.visor` impl. */
    @impl val minExecutionNodes = impl.metrics().pipelineMinimumExecutionNodes()

    /** @see `org.renvano.visor` impl. */
    @impl val avgExecutionNodes = impl.metrics().pipelineAverageExecutionNodes()

    /** @see `org.renvano.visor` impl. */
    @impl val maxExecutionNodes = impl.metrics().pipelineMaximumExecutionNodes()

    /** @see `org.renvano.visor` impl. */
    @impl val windowSize: Int = {
        // Sums the sizes of all the streamer's windows, so it is 0 when there are none; windows
        // holding 10 and 5 events give 15. The Java collection is walked through the
        // JavaConversions import, and the value is read once at construction, so it is a snapshot.
        impl.metrics().windowMetrics().map(_.size()).sum
    }
}
