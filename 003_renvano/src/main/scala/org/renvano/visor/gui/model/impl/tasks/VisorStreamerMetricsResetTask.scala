/*
 * Unescapes the streamer name, looks the streamer up on the node and resets its metrics. It
 * returns true, or throws GridException if the lookup returns null.
 */
package org.renvano.visor.gui.model.impl.tasks

import org.renvano.grid.GridException
import org.renvano.grid.kernal.processors.task.GridInternal
import org.renvano.grid.kernal.GridEx
import org.renvano.visor.gui.model.VisorModelUtils
import VisorModelUtils._

/**
 * Resets streamer metrics.
 */
@GridInternal
class VisorStreamerMetricsResetTask extends VisorOneNodeTask[VisorStreamerMetricsResetArg, Boolean] {
    def run(g: GridEx, arg: VisorStreamerMetricsResetArg): Boolean = {
        val streamer = g.streamer(unescapeName(arg.streamerName))

        if (streamer == null)
            // The message reports the escaped name as received in the argument.
            throw new GridException("Failed to reset streamer metrics: streamer: " +
                arg.streamerName + " not found on node: " + arg.nodeId)

        streamer.resetMetrics()

        true
    }
}
