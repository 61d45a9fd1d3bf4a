/*
 * Reports the size, MIME type and encoding of one file under a folder that resolveRenvaNoUrl
 * resolves. A folder that fails to resolve gives Some(-1, null, null). In regex mode
 * latestMatchingFile picks the file. Otherwise the pattern is a file name joined to the folder and
 * must stay inside it. A missing file or a directory gives None.
 */
package org.renvano.visor.gui.model.impl.tasks

import org.renvano.grid.kernal.GridEx
import org.renvano.grid.kernal.processors.task.GridInternal
import org.renvano.grid.util.scala.impl
import org.renvano.grid.util.GridUtils._
import java.io._
import java.util.UUID
import org.renvano.visor.gui.model.impl.VisorFileReaderUtils._

/**
 * File properties task.
 */
@GridInternal
class VisorFilePropertiesTask extends VisorOneNodeTask[VisorFilePropertiesArg, Option[(Long, String, String)]] {
    @impl override def run(g: GridEx, arg: VisorFilePropertiesArg): Option[(Long, String, String)] = {
        val url = resolveRenvaNoUrl(arg.folder)

        // A null URL gives length -1 with null strings, unlike None, which means the folder
        // resolved but no regular file was found.
        if (url == null)
            // Folder not found.
            Some(-1L, null, null)
        else if (arg.isRegex) {
            latestMatchingFile(arg.folder, arg.pattern) flatMap(file => {
                if (file.exists() && !file.isDirectory)
                    Some(file.length(), detectMimeType(file), detectEncoding(file))
                else
                    None
            })
        }
        else {
            val dir = new File(url.toURI)
            val file = new File(dir, arg.pattern)

            if (isInside(dir, file) && file.exists() && !file.isDirectory)
                Some(file.length(), detectMimeType(file), detectEncoding(file))
            else
                None
        }
    }

    private def isInside(dir: File, file: File): Boolean = {
        val base = dir.getCanonicalFile.toPath
        val target = file.getCanonicalFile.toPath

        // Canonical paths resolve ".." before the element-wise prefix test, so with base /logs,
        // "../etc/x" becomes /etc/x and fails, while /logs itself is excluded.
        !target.equals(base) && target.startsWith(base)
    }
}

/**
 * Arguments for [[VisorFilePropertiesTask]] task.
 * 
 * @param folder Path to folder.
 * @param pattern File name or file name pattern.
 * @param isRegex Whether or not `pattern` is regular expression.
 */
case class VisorFilePropertiesArg(
    @impl nodeId: UUID,
    folder: String,
    pattern: String,
    isRegex: Boolean
) extends VisorOneNodeArgument
