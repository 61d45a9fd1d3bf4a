/*
 * Formats the named GGFS on one node and waits for it to finish, rethrowing an
 * IllegalArgumentException as a GridException that names the GGFS.
 */
package org.renvano.visor.gui.model.impl.tasks

import org.renvano.grid.GridException
import org.renvano.grid.kernal.GridEx
import org.renvano.grid.kernal.processors.task.GridInternal
import org.renvano.grid.util.scala.impl
import java.util.UUID

/**
 * Format GGFS task.
 */
@GridInternal
class VisorGgfsFormatTask extends VisorOneNodeTask[VisorGgfsFormatArg, Unit] {
    @impl override def run(g: GridEx, arg: VisorGgfsFormatArg) {
        try
            // The get blocks, so the task returns only once formatting has completed or failed.
            g.ggfs(arg.ggfsName).format().get
        catch {
            // Other exceptions pass through unwrapped.
            case e: IllegalArgumentException =>
                throw new GridException("Failed to format GGFS: " + arg.ggfsName, e)
        }
    }
}

/**
 * Arguments for [[VisorGgfsFormatTask]] task.
 * 
 * @param ggfsName GGFS name.
 */
case class VisorGgfsFormatArg(@impl nodeId: UUID, ggfsName: String) extends VisorOneNodeArgument
