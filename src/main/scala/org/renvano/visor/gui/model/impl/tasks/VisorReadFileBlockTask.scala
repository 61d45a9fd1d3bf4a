package org.renvano.visor.gui.model.impl.tasks

import org.renvano.grid.GridException
import java.util.UUID
import org.renvano.grid.util.scala.impl
import org.renvano.grid.kernal.GridEx
import java.io.File
import org.renvano.grid.kernal.processors.task.GridInternal
import org.renvano.grid.util.GridUtils
import org.renvano.visor.gui.model.data.VisorFileBlock
import org.renvano.visor.gui.model.impl.VisorFileReaderUtils._

/**
 * Task that reads file block on node.
 */
@GridInternal
class VisorReadFileBlockTask extends VisorOneNodeTask[VisorReadFileBlockArg, Option[VisorFileBlock]] {
    @impl def run(g: GridEx, arg: VisorReadFileBlockArg) = {
        val url = GridUtils.resolveRenvaNoUrl(arg.path)

        if (url == null)
            throw new GridException("File path not found: " + arg.path)

        readBlock(arg.netBufSize, new File(url.toURI), arg.pos, arg.len)
    }
}

/**
 * Descriptor class with task argument.
 *
 * @param nodeId Node id to read file from.
 * @param path File path to read.
 * @param netBufSize Network buffer size for byte compression used during send data to Visor.
 * @param pos Position in file to start read from.
 * @param len Maximum bytes to read.
 */
case class VisorReadFileBlockArg(@impl nodeId: UUID, path: String, netBufSize: Int, pos: Long, len: Long) extends VisorOneNodeArgument
