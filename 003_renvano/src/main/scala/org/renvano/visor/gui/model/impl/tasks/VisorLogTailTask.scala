package org.renvano.visor.gui.model.impl.tasks

import org.renvano.grid.kernal.GridEx
import org.renvano.grid.util.GridUtils
import org.renvano.grid.util.scala.impl
import org.renvano.grid.kernal.processors.task.GridInternal
import java.io._
import java.util.UUID
import org.renvano.visor.gui.model.data.VisorFileBlock
import org.renvano.visor.gui.model.impl.VisorFileReaderUtils
import org.renvano.visor.gui.model.impl.data.VisorFileBlockImpl

/**
 * Reads log file lines.
 *
 * Note that this is an internal task that should be deployed on the node.
 */
@GridInternal
class VisorLogTailTask extends VisorOneNodeTask[VisorLogTailArg, Option[VisorFileBlock]] {
    @impl def run(g: GridEx, arg: VisorLogTailArg) = {
        val url = GridUtils.resolveRenvaNoUrl(arg.path)

        if (url == null)
            Some(new VisorFileBlockImpl(Array.empty, -1, -1, -1, arg.path))
        else
            VisorFileReaderUtils.readTailLines(
                arg.bufSize,
                new File(url.toURI),
                arg.charset,
                arg.markerPos,
                arg.markerPos != 0,
                arg.lastMod)
    }
}

/**
 * Argument for `VisorLogTailTask`.
 *
 * @param nodeId Node Id to execute task on.
 * @param path File path.
 * @param bufSize Read buffer size.
 * @param charset Buffer charset as string.
 * @param markerPos Number of first bytes that should be skipped.
 * @param lastMod Last file modification time.
 */
case class VisorLogTailArg(
    @impl nodeId: UUID,
    path: String,
    bufSize: Int,
    charset: String,
    markerPos: Long,
    lastMod: Long
)
    extends VisorOneNodeArgument
