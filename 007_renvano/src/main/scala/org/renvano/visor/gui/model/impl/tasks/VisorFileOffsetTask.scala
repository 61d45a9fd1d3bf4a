package org.renvano.visor.gui.model.impl.tasks

import java.io.{File, IOException}
import java.nio.file.NoSuchFileException
import java.util.UUID

import org.renvano.grid.kernal.processors.task.GridInternal
import org.renvano.grid.util.scala.impl
import org.renvano.grid.util.GridUtils._
import org.renvano.visor.gui.model.data.VisorFileBlock
import org.renvano.visor.gui.model.impl.VisorFileReaderUtils._

/**
 * Job that read file block on specified node.
 */
@SerialVersionUID(0L)
class VisorFileOffsetJob(arg: VisorFileOffsetArg) extends VisorOneNodeJob[VisorFileOffsetArg, Either[IOException, VisorFileBlock]](arg) {
    @impl protected def run(): Either[IOException, VisorFileBlock] = {
        try {
            val url = resolveRenvaNoUrl(arg.path)

            if (url == null)
                throw new NoSuchFileException("File path not found: " + arg.path)

            Right(readOffset(new File(url.toURI), arg.off, arg.blockSz, arg.lastModified))
        }
        catch {
            case e: IOException => Left(e)
        }
    }
}

/**
 * Task that read file block on specified node.
 */
@GridInternal
class VisorFileOffsetTask extends VisorOneNodeTask[VisorFileOffsetArg, Either[IOException, VisorFileBlock]] {
    @impl protected def job(arg: VisorFileOffsetArg): VisorFileOffsetJob = {
        new VisorFileOffsetJob(arg)
    }
}

/**
 * Argument for `VisorFileOffsetTask` task.
 *
 * @param nodeId Node id.
 * @param path File path.
 * @param off Offset to read from.
 * @param blockSz Maximum block size.
 * @param lastModified Last modified timestamp.
 */
@SerialVersionUID(0L)
case class VisorFileOffsetArg(
    @impl nodeId: UUID,
    path: String,
    off: Long,
    blockSz: Int,
    lastModified: Long
) extends VisorOneNodeArgument
