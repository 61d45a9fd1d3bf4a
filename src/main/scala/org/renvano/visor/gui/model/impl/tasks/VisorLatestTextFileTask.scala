/*
 * Finds, on one node, the newest file in a folder whose name matches a Java regular expression,
 * and reports its path, length and last-modified time.
 */
package org.renvano.visor.gui.model.impl.tasks

import org.renvano.grid.kernal.processors.task.GridInternal
import org.renvano.grid.util.{GridUtils => U}
import java.nio.file.NoSuchFileException
import java.util.UUID
import org.renvano.grid.kernal.GridEx
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.model.impl.VisorFileReaderUtils._

/**
 * Task to get the latest file matching regexp in folder.
 */
@GridInternal
class VisorLatestTextFileTask extends VisorOneNodeTask[VisorLatestTextFileArg, Option[(String, Long, Long)]] {
    @impl override def run(g: GridEx, arg: VisorLatestTextFileArg): Option[(String, Long, Long)] = {
        val url = U.resolveRenvaNoUrl(arg.folder)

        // A folder that cannot be resolved makes the task throw NoSuchFileException rather than
        // return None. The resolved URL is only checked here; the search still gets the raw folder
        // string.
        if (url == null)
            throw new NoSuchFileException("Log folder not found: " + arg.folder)

        // Mapping the Option keeps None when no file matches.
        latestMatchingFile(arg.folder, arg.regex).map(f => (f.getPath, f.length(), f.lastModified()))
    }
}

/**
 * Arguments for [[VisorLatestTextFileTask]].
 *
 * @param nodeId Node Id.
 * @param folder Folder location.
 * @param regex Java regexp to filter files.
 */
case class VisorLatestTextFileArg(
    @impl nodeId: UUID,
    folder: String,
    regex: String
) extends VisorOneNodeArgument
