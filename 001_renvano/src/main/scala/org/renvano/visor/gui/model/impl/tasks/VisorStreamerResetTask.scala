/*
 * Resets the streamer itself, not only its metrics, using the same lookup and failure path as the
 * metrics reset task; the case class names the node and streamer.
 */
package org.renvano.visor.gui.model.impl.tasks

import java.util.UUID
import org.renvano.grid.{GridException, Grid}
import org.renvano.grid.kernal.processors.task.GridInternal
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.model.VisorModelUtils._

/**
 * Resets streamer.
 */
@GridInternal
class VisorStreamerResetTask extends VisorOneNodeTask[VisorStreamerResetArg, Boolean] {
    def run(g: Grid, arg: VisorStreamerResetArg): Boolean = {
        val s = g.streamer(unescapeName(arg.streamerName))

        if (s != null)
            s.reset()
        else
            // Unlike the metrics reset error, this message leaves out the node id that the
            // argument carries.
            throw new GridException("Failed to reset streamer: streamer not found: " + arg.streamerName)

        // Reached only after reset() returns, so true means success.
        true
    }
}

/**
 * Descibes argument for task [[VisorStreamerResetTask]].
 *
 * @param nodeId Node to reset streamer on.
 * @param streamerName Name of streamer to reset.
 */
case class VisorStreamerResetArg(
    @impl nodeId: UUID,
    streamerName: String
) extends VisorOneNodeArgument
