/*
 * Resets one named streamer on a single node and returns true on success. The escaped name is
 * unescaped before the lookup, and an IllegalArgumentException is rethrown as a GridException that
 * names the streamer and the node.
 */
package org.renvano.visor.gui.model.impl.tasks

import org.renvano.grid._
import kernal.GridEx
import util.scala.impl
import org.renvano.grid.kernal.processors.task.GridInternal
import org.renvano.visor.gui.model.VisorModelUtils._
import java.util.UUID

/**
 * Arguments for [[VisorStreamerResetTask]] job.
 *
 * @param nodeId Node Id.
 * @param streamerName Streamer name to reset.
 */
case class VisorStreamerResetArg(
    @impl nodeId: UUID,
    streamerName: String
) extends VisorOneNodeArgument

/**
 * Resets streamer.
 */
@GridInternal
class VisorStreamerResetTask extends VisorOneNodeTask[VisorStreamerResetArg, Boolean] {
    override def run(g: GridEx, arg: VisorStreamerResetArg): Boolean = {
        try {
            val streamer = g.streamer(unescapeName(arg.streamerName))

            streamer.reset()

            // Always true here, since failures leave only through the catch below.
            true
        }
        catch {
            // Other exception types pass through unwrapped.
            case e: IllegalArgumentException =>
                throw new GridException(
                    "Failed to reset streamer: " + arg.streamerName + " on node: " + arg.nodeId, e)
        }
    }
}
