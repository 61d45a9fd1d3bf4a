/*
 * Formats the named GGFS instance on one node, failing with GridException when no instance has
 * that name, and waits for the format to finish before the task returns.
 */
package org.renvano.visor.gui.model.impl.tasks

import org.renvano.grid._
import org.renvano.grid.kernal.processors.task.GridInternal
import java.util.UUID
import org.renvano.grid.util.scala.impl

/**
 * Arguments for [[VisorGgfsFormatTask]]
 *
 * @param nodeId Node id.
 * @param ggfsName GGFS name.
 */
case class VisorGgfsFormatArg(
    @impl nodeId: UUID,
    ggfsName: String
) extends VisorOneNodeArgument

/**
 * Task that format GGFS.
 */
@GridInternal
class VisorGgfsFormatTask extends VisorOneNodeTask[VisorGgfsFormatArg, Unit] {
    @impl def run(g: Grid, arg: VisorGgfsFormatArg) {
        val ggfs = g.ggfs(arg.ggfsName)

        if (ggfs == null)
            throw new GridException("Failed to format (GGFS instance not found): " + arg.ggfsName)

        // get blocks until the asynchronous format completes and rethrows its failure.
        ggfs.format().get
    }
}
