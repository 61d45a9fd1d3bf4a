/*
 * Finds the newest file in a folder whose name matches a regular expression on one node, and
 * reports its path and length. VisorLatestTextFileArg carries the target node id, folder and
 * pattern. VisorLatestTextFileTask.run checks that the folder resolves, then hands the search to
 * latestMatchingFile.
 */
package org.renvano.visor.gui.model.impl.tasks

import org.renvano.grid._
import org.renvano.grid.kernal.processors.task.GridInternal
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.model.impl.VisorFileReaderUtils._
import java.util.UUID
import org.renvano.grid.util.{GridUtils => U}

/**
 * Arguments for [[VisorLatestTextFileTask]].
 *
 * @param nodeId Node id to find latest file for.
 * @param folder Folder with files.
 * @param regex Pattern for file names.
 */
case class VisorLatestTextFileArg(
    @impl nodeId: UUID,
    folder: String,
    regex: String
)
    extends VisorOneNodeArgument

/**
 * Task to find latest file which name matches specified regular expression on specified node.
 */
@GridInternal
class VisorLatestTextFileTask extends VisorOneNodeTask[VisorLatestTextFileArg, Option[(String, Long)]] {
    @impl def run(g: Grid, arg: VisorLatestTextFileArg): Option[(String, Long)] = {
        val url = U.resolveRenvaNoUrl(arg.folder)

        // A folder that cannot be resolved fails the task with GridException instead of returning
        // None.
        if (url == null)
            throw new GridException("Log folder not found: " + arg.folder)

        latestMatchingFile(arg.folder, arg.regex) match {
            case None ⇒ None
            // The file becomes a (path, length) pair, and an empty search stays None.
            case Some(f) ⇒ Some(f.getPath, f.length())
        }
    }
}
