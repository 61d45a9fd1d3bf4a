/*
 * Runs on one node to collect the most recent files in a folder whose names match a regular
 * expression, with their combined size bounded by a caller-given limit. Each file comes back as
 * its absolute path, length and last-modified time.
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
 * Task to get the latest files matching regexp in folder, limited by their total size.
 */
@GridInternal
class VisorLatestTextFilesTask extends VisorOneNodeTask[VisorLatestTextFilesArg, Seq[(String, Long, Long)]] {
    @impl override def run(g: GridEx, arg: VisorLatestTextFilesArg): Seq[(String, Long, Long)] = {
        val url = U.resolveRenvaNoUrl(arg.folder)

        // Folder resolution must succeed first; otherwise the task throws NoSuchFileException
        // instead of returning an empty sequence.
        if (url == null)
            throw new NoSuchFileException("Log folder not found: " + arg.folder)

        // Choosing the files and applying the size limit are left to latestMatchingFiles.
        // Paths here are absolute, while the single-file task reports getPath.
        latestMatchingFiles(arg.folder, arg.regex, arg.maxTotalSize)
            .map(f => (f.getAbsolutePath, f.length(), f.lastModified()))
    }
}

/**
 * Arguments for [[VisorLatestTextFilesTask]].
 *
 * @param nodeId Node Id.
 * @param folder Folder location.
 * @param regex Java regexp to filter files.
 * @param maxTotalSize Maximum total size of matched files.
 */
case class VisorLatestTextFilesArg(
    @impl nodeId: UUID,
    folder: String,
    regex: String,
    maxTotalSize: Long
) extends VisorOneNodeArgument
