package org.renvano.visor.gui.model.impl.tasks

import org.renvano.grid._
import org.renvano.grid.kernal.processors.task.GridInternal
import org.renvano.grid.util.GridUtils
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.model.data.VisorFileBlock
import org.renvano.visor.gui.model.impl.VisorFileReaderUtils._
import org.renvano.visor.gui.model.impl.data.VisorFileBlockImpl

import java.io._

/**
 * Grabs log file tail starting from specified position in bytes.
 *
 * Returns [[VisorFileBlock]] object containing log tail or `None` if there are no
 * changes since last query.
 */
@GridInternal
class VisorLogTailTask extends VisorOneNodeTask[VisorLogTailArg, Option[VisorFileBlock]] {
    @impl def run(g: Grid, arg: VisorLogTailArg): Option[VisorFileBlock] = {
        val url = GridUtils.resolveRenvaNoUrl(arg.path)

        if (url == null)
            return Some(new VisorFileBlockImpl(
                Array.empty[Byte],
                -1L,
                -1L,
                -1L,
                arg.path))

        readTailLines(
            arg.bufSize,
            new File(url.toURI),
            arg.charset,
            arg.markerPos,
            arg.markerPos != 0L,
            arg.lastMod)
    }
}
