/*
 * Finds a streamer by name on the grid the task runs with and resets its metrics, or fails with a
 * GridException; the case class names the target node and streamer.
 */
package org.renvano.visor.gui.model.impl.tasks

import java.util.UUID
import org.renvano.grid.{GridException, Grid}
import org.renvano.grid.kernal.processors.task.GridInternal
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.model.VisorModelUtils._

/**
 * Reset streamer metrics.
 */
@GridInternal
class VisorStreamerMetricsResetTask extends VisorOneNodeTask[VisorStreamerMetricsResetArg, Boolean] {
    def run(g: Grid, arg: VisorStreamerMetricsResetArg): Boolean = {
        // The lookup uses the unescaped name, while the error below reports the name exactly as
        // received.
        val s = g.streamer(unescapeName(arg.streamerName))

        if (s != null)
            s.resetMetrics()
        else
            // A missing streamer fails the task instead of returning false, so this task returns
            // only true or throws.
            throw new GridException("Failed to reset streamer metrics: streamer: " + arg.streamerName +
                " not found on node: " + arg.nodeId)

        true
    }
}

/**
 * Descibes argument for task [[VisorStreamerMetricsResetTask]].
 *
 * @param nodeId Node to reset streamer metrics on.
 * @param streamerName Name of streamer to reset metrics for.
 */
case class VisorStreamerMetricsResetArg(
    @impl nodeId: UUID,
    streamerName: String
) extends VisorOneNodeArgument
