package org.renvano.visor.gui.model.impl.tasks

import java.io._

import org.renvano.grid.kernal.{GridEx}
import org.renvano.grid.kernal.processors.task.GridInternal
import org.renvano.grid.util.GridUtils._
import org.renvano.grid.util.scala.impl
import java.nio.file._
import java.util.UUID
import org.renvano.visor.gui.model.data.VisorFileBlock
import org.renvano.visor.gui.model.impl.VisorFileReaderUtils._

/**
 * Task that reads file block.
 */
@GridInternal
class VisorFileTailTask extends VisorOneNodeTask[VisorFileTailArg, Either[IOException, VisorFileBlock]] {
    @impl override def run(g: GridEx, arg: VisorFileTailArg): Either[IOException, VisorFileBlock] = {
        try {
            val url = resolveRenvaNoUrl(arg.path)

            if (url == null)
                throw new NoSuchFileException("File path not found: " + arg.path)

            Right(readTail(new File(url.toURI), arg.bufSize, arg.lastMod))
        }
        catch {
            case ioe: IOException =>
                Left(ioe)
        }
    }
}

/**
 * Arguments for [[VisorFileTailTask]].
 * 
 * @param path Relative or absolute path to file.
 * @param bufSize Buffer size to read.
 * @param lastMod Last modification timestamp.
 */
case class VisorFileTailArg(
    @impl nodeId: UUID,
    path: String,
    bufSize: Int,
    lastMod: Long
) extends VisorOneNodeArgument
