/*
 * Looks up the named GGFS on the node and sets its global sampling flag to the requested state. It
 * writes the flag only when the state differs, and throws GridException when no GridGgfsEx
 * instance is found.
 */
package org.renvano.visor.gui.model.impl.tasks

import org.renvano.grid.GridException
import org.renvano.grid.kernal.processors.task.GridInternal
import org.renvano.grid.util.scala.impl
import org.renvano.grid.kernal.processors.ggfs.GridGgfsEx
import org.renvano.grid.kernal.GridEx

/**
 * Task for set GGFS sampling state on node.
 */
@GridInternal
class VisorSetGgfsSamplingStateTask extends VisorOneNodeTask[VisorSetGgfsSamplingStateArg, Unit] {
    @impl def run(g: GridEx, arg: VisorSetGgfsSamplingStateArg) {
        // A null lookup result also takes the second case, because a type pattern never matches
        // null.
        g.ggfs(arg.ggfsName) match {
            case ggfs: GridGgfsEx => if (ggfs.globalSampling() != arg.state) ggfs.globalSampling(arg.state)
            case _ => throw new GridException("Failed to set GGFS sampling state (GGFS instance not found): " + arg.ggfsName)
        }
    }
}
