/*
 * Turns global sampling on or off for a named GGFS instance on one node, writing only when the
 * current flag differs from the requested one. An IllegalArgumentException raised while looking up
 * or updating the instance is rethrown as a GridException naming the GGFS.
 */
package org.renvano.visor.gui.model.impl.tasks

import java.util.UUID

import org.renvano.grid.kernal.GridEx
import org.renvano.grid.kernal.processors.task.GridInternal
import org.renvano.grid.kernal.processors.ggfs.GridGgfsEx
import org.renvano.grid.util.scala.impl
import org.renvano.grid.GridException

/**
 * Sets GGFS sampling state task.
 */
@GridInternal
class VisorSetGgfsSamplingStateTask extends VisorOneNodeTask[VisorSetGgfsSamplingStateArg, Unit] {
    @impl override def run(g: GridEx, arg: VisorSetGgfsSamplingStateArg) {
        try {
            // Casting to GridGgfsEx gives access to the global sampling getter and setter used
            // below.
            val ggfsEx = g.ggfs(arg.ggfsName).asInstanceOf[GridGgfsEx]

            // A matching state leaves the instance untouched.
            if (ggfsEx.globalSampling() != arg.state)
                ggfsEx.globalSampling(arg.state)
        }
        catch {
            case e: IllegalArgumentException =>
                throw new GridException("Failed to set sampling state for GGFS: " + arg.ggfsName, e)
        }
    }
}

/**
 * Arguments for [[VisorSetGgfsSamplingStateTask]] task.
 *
 * @param nodeId Node to set GGFS sampling state on.
 * @param ggfsName GGFS name to set sampling state.
 * @param state Sampling state;
 */
case class VisorSetGgfsSamplingStateArg(
    @impl nodeId: UUID,
    ggfsName: String,
    state: Boolean
) extends VisorOneNodeArgument
