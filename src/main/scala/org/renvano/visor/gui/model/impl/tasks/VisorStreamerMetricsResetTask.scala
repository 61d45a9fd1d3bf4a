/*
 * Resets the metrics of one named streamer on a single node and returns true when done. The
 * streamer name arrives escaped and is unescaped before the lookup. An IllegalArgumentException
 * from the lookup or the reset is rethrown as a GridException that names the streamer and the
 * node.
 */
package org.renvano.visor.gui.model.impl.tasks

import org.renvano.grid._
import kernal.GridEx
import util.scala.impl
import org.renvano.grid.kernal.processors.task.GridInternal
import org.renvano.visor.gui.model.VisorModelUtils._
import java.util.UUID

/**
 * Arguments for [[VisorStreamerMetricsResetTask]] job.
 *
 * @param nodeId Node Id.
 * @param streamerName Streamer name to reset metrics for.
 */
case class VisorStreamerMetricsResetArg(
    @impl nodeId: UUID,
    streamerName: String
) extends VisorOneNodeArgument

/**
 * Reset streamer metrics task.
 */
@GridInternal
class VisorStreamerMetricsResetTask extends VisorOneNodeTask[VisorStreamerMetricsResetArg, Boolean] {
    override def run(g: GridEx, arg: VisorStreamerMetricsResetArg): Boolean = {
        try {
            val streamer = g.streamer(unescapeName(arg.streamerName))

            streamer.resetMetrics()

            // The result is never false, because failure is signalled only by the exception below.
            true
        }
        catch {
            // Only this exception type is wrapped; any other failure propagates unchanged.
            case e: IllegalArgumentException =>
                throw new GridException(
                    "Failed to reset metrics for streamer: " +
                    arg.streamerName + " on node: " + arg.nodeId, e)
        }
    }
}
