/*
 * Runs on one node to read a single block of a file at a requested offset, resolving the path
 * first and returning either the block or the IO error as a value instead of throwing it.
 */
package org.renvano.visor.gui.model.impl.tasks
import java.io._
import org.renvano.grid.util.{GridUtils => U}
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.model.data.VisorFileBlock
import org.renvano.visor.gui.model.impl.VisorFileReaderUtils._
import java.nio.file.NoSuchFileException
import org.renvano.grid.kernal.GridEx
import org.renvano.grid.kernal.processors.task.GridInternal

/**
 * Grabs file block with given offset.
 *
 */
@GridInternal
class VisorFileOffsetTask extends VisorOneNodeTask[VisorFileOffsetArg, Either[IOException, VisorFileBlock]] {
    @impl override def run(g: GridEx, arg: VisorFileOffsetArg): Either[IOException, VisorFileBlock] = {
        try {
            val url = U.resolveRenvaNoUrl(arg.path)

            // An unresolved path throws NoSuchFileException, so the catch below turns it into a
            // Left like any other IOException.
            if (url == null)
                throw new NoSuchFileException("File path not found: " + arg.path)

            Right(readOffset(new File(url.toURI), arg.off, arg.blockSz, arg.lastModified))
        }
        catch {
            // Only IOExceptions become Left; other exceptions still propagate out of run.
            case ioe: IOException => Left(ioe)
        }
    }
}
