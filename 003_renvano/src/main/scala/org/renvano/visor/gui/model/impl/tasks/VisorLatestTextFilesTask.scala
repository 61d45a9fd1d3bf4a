package org.renvano.visor.gui.model.impl.tasks

import org.renvano.grid._
import org.renvano.grid.kernal.GridEx
import org.renvano.grid.util.GridUtils
import org.renvano.grid.util.scala.impl
import org.renvano.grid.kernal.processors.task.GridInternal
import org.renvano.visor.gui.model.impl.VisorFileReaderUtils._

/**
 * Checks what latest text log file have that are matched by patterns provided.
 *
 * Note that this is an internal task that should be deployed on the node.
 */
@GridInternal
class VisorLatestTextFilesTask extends VisorOneNodeTask[VisorLatestTextFilesArg, Seq[(String, Long)]] {
    @impl def run(g: GridEx, arg: VisorLatestTextFilesArg) = {
        val url = GridUtils.resolveRenvaNoUrl(arg.folder)

        if (url == null)
            throw new GridException("Log folder not found: " + arg.folder)

        latestMatchingFiles(arg.folder, arg.regex, arg.maxTotalSize) map (f => f.getAbsolutePath -> f.length())
    }
}
