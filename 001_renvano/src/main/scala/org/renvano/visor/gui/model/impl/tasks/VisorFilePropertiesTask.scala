/*
 * Looks up one file on the node under a folder resolved against the RenvaNo home, and reports its
 * length, detected MIME type and encoding. run resolves the folder first. It then takes either the
 * latest regex match from VisorFileReaderUtils or the pattern joined onto that folder as a path,
 * and isUnder confines the path case to the folder. Missing files and directories give None.
 */
package org.renvano.visor.gui.model.impl.tasks

import org.renvano.grid._
import org.renvano.grid.kernal.processors.task.GridInternal
import java.util.UUID
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.model.impl.VisorFileReaderUtils
import org.renvano.grid.util.GridUtils._

/**
 * Arguments for [[VisorFilePropertiesTask]].
 *
 * @param nodeId Node id.
 * @param folder Folder to resolve relative to `RENVANO_HOME`.
 * @param pattern If `regex` `true` then Java regex pattern to match file name against, file path otherwise.
 * @param isRegex If `true` then `pattern` is Java regex pattern.
 */
case class VisorFilePropertiesArg(
    @impl nodeId: UUID,
    folder: String,
    pattern: String,
    isRegex: Boolean
) extends VisorOneNodeArgument

/**
 * Task that fetches file length, MIME type and encoding for given file.
 *
 * Returns `'''None'''` if file is not found otherwise - `'''Some'''` with length, type and encoding.
 */
@GridInternal
class VisorFilePropertiesTask extends VisorOneNodeTask[VisorFilePropertiesArg, Option[(Long, String, String)]] {
    @impl def run(g: Grid, arg: VisorFilePropertiesArg): Option[(Long, String, String)] = {
        val url = resolveRenvaNoUrl(arg.folder)

        // An unresolved folder yields Some with length -1 and null type and encoding, which
        // callers can tell apart from None for a missing file.
        if (url == null)
            Some(-1L, null, null)
        // RenvaNo home folder is found.
        else if (arg.isRegex)
            VisorFileReaderUtils.latestMatchingFile(arg.folder, arg.pattern) match {
                case None => None
                case Some(file) =>
                    // The match is checked for existence and for being a directory before its
                    // length is read.
                    if (file.exists() && !file.isDirectory)
                        Some(file.length(), detectMimeType(file), detectEncoding(file, null))
                    else
                        None
            }
        else {
            val base = new java.io.File(url.toURI)
            val file = new java.io.File(base, arg.pattern)

            // With base /gg/work, the pattern "../x" resolves to /gg/x, fails this check and gives
            // None.
            if (isUnder(base, file) && file.exists() && !file.isDirectory)
                Some(file.length(), detectMimeType(file), detectEncoding(file, null))
            else
                None
        }
    }

    /**
     * Checks that given file resolves to a location inside given base folder.
     *
     * @param base Base folder.
     * @param file File to check.
     * @return `true` if file is located inside base folder.
     */
    private def isUnder(base: java.io.File, file: java.io.File): Boolean =
        // Canonical forms resolve ".." and symbolic links, and Path.startsWith compares whole name
        // elements, so /gg/workdir is not under /gg/work.
        file.getCanonicalFile.toPath.startsWith(base.getCanonicalFile.toPath)
}
