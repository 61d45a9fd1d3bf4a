/*
 * Copies a file or a whole directory tree between VisorFile locations, reporting progress and
 * honouring cancellation through an optional VisorProgressMonitor. copy dispatches to the nested
 * copyFile or the recursive copyDirectory, which share one read buffer and a count of sources that
 * vanished or were neither file nor directory; that count is the return value. The overwrite
 * choice lives in the trait field overwriteOption, so a confirmation answer carries over to later
 * files and later copy calls. Cancellation deletes the partial target and returns normally, while
 * other write failures delete it and rethrow the original cause.
 */
package org.renvano.visor.fs

import java.io._
import java.nio.file.NoSuchFileException

import org.apache.commons.io.FilenameUtils
import org.renvano.grid.util.GridUtils
import org.renvano.visor.common.VisorProgressMonitor
import org.renvano.visor.gui.VisorGuiUtils.escapeShortenPath
import org.renvano.visor.gui.pref._
import org.renvano.visor.gui.tabs.fsmanager.dialogs.VisorOverwriteConfirmationDialog.{OVERWRITE_ALL_OPTION, OVERWRITE_OPTION, SKIP_ALL_OPTION,
    SKIP_OPTION}

/**
 * Thrown when a file operation is canceled; holds the file to delete, if any.
 */
class VisorCancellationException(val file: Option[VisorFile] = None) extends Exception

/**
 * Wraps a failure during writing of a file that must be deleted afterwards.
 */
class VisorFileGuardException(val file: VisorFile, cause: Throwable) extends Exception(cause)

/**
 * ==Overview==
 * Contains Visor File Manager copy functionality.
 *
 * ==Configuration==
 * N/A.
 */
trait VisorFileManager {
    /**
     * Starts at OVERWRITE_ALL_OPTION, which makes copyFile skip the overwrite check; OVERWRITE_OPTION or
     * SKIP_OPTION are reset to -1 to force a prompt, and whatever onConfirm returns is kept for the next
     * existing target.
     */
    @volatile var overwriteOption = OVERWRITE_ALL_OPTION

    @volatile var locked = false

    @throws(classOf[UnsupportedOperationException])
    @throws(classOf[IOException])
    def copy(
        src0: VisorFile,
        dest0: VisorFile,
        askOverwrite: Boolean = false,
        mon: Option[VisorProgressMonitor] = None,
        msg: String = "Copying"
    ): Int = {
        assert(src0 != null)
        assert(dest0 != null)

        var notFoundCnt = 0

        // Size is read once per copy call, in kilobytes from preferences, and the same buffer is
        // reused for every file in the tree.
        var buf = new Array[Byte](VisorPreferences.getFileManagerBuffer * 1024)

        def copyFile(src1: VisorFile, dest1: VisorFile) {
            // Check that source and target are different.
            if (src1.fullName.compareTo(dest1.fullName) == 0)
                throw new IOException("Can not copy or move file into itself.")

            mon foreach { m ⇒
                def checkCancellation(file: Option[VisorFile]) {
                    if (m.isCanceled)
                        throw new VisorCancellationException(file)
                }

                checkCancellation(None)

                m.onTotal(0)
                m.onDescription("%s\\: {%s:b}".format(msg, escapeShortenPath(src1.fullName, 100 - msg.length())))

                // This check runs only when a monitor is present, so without one no overwrite
                // prompt happens; a return here leaves copyFile itself, not just the closure, so
                // the file is skipped.
                if (askOverwrite && overwriteOption != OVERWRITE_ALL_OPTION && dest1.exists) {
                    if (overwriteOption == SKIP_ALL_OPTION)
                        return

                    if (overwriteOption == OVERWRITE_OPTION || overwriteOption == SKIP_OPTION)
                        overwriteOption = -1

                    if (overwriteOption == -1)
                        overwriteOption = m.onConfirm(Seq(src1, dest1))

                    if (overwriteOption == 2) { // Cancel
                        // Cancel monitor.
                        m.cancel()

                        checkCancellation(None)
                    }

                    if (overwriteOption == SKIP_OPTION || overwriteOption == SKIP_ALL_OPTION)
                        return
                }
            }

            mon foreach (m ⇒ {
                // Set progress total from file size.
                m.onTotal(math.max(3, (src1.length / 1024).toInt + 2))
                m.onStep(1)
            })

            // Opened outside the try so a missing source surfaces as FileNotFoundException and is
            // counted by the caller, whereas failures creating or writing the target are wrapped
            // below.
            val in = src1.read()

            try {
                val out = dest1.create(true)

                try {
                    do {
                        mon foreach (m ⇒
                            if (m.isCanceled)
                                throw new VisorCancellationException(Some(dest1))
                            )

                        val read = in.read(buf)

                        if (read > 0) {
                            out.write(buf, 0, read)

                            mon foreach (_.onStep(math.max(1, read / 1024)))
                        }

                        if (read <= 0) {
                            // Finished copy file, show progress as 100%.
                            mon foreach (_.onStep(1))

                            out.flush()

                            return
                        }
                    }
                    while (true)
                }
                finally {
                    GridUtils.closeQuiet(out)
                }
            }
            catch {
                // Rethrown unwrapped so the outer handler deletes the partial target and treats
                // the copy as canceled instead of failed.
                case e: VisorCancellationException ⇒ throw e
                case e: Exception ⇒ throw new VisorFileGuardException(dest1, e)
            }
            finally {
                GridUtils.closeQuiet(in)
            }
        }

        def copyDirectory(src1: VisorFile, dest1: VisorFile) {
            // The trailing separator keeps a sibling such as /data/ab from matching source
            // /data/a, while /data/a/b does match and is refused.
            val srcPath = FilenameUtils.separatorsToUnix(src1.path + src1.separatorChar)
            val destPath = FilenameUtils.separatorsToUnix(dest1.path)

            if (destPath.startsWith(srcPath))
                throw new IOException("Can not copy or move parent folder to its subfolder.")

            dest1.mkdirs(mon)

            if (dest1.exists) {
                // A missing child is counted and the loop continues with the remaining entries.
                for (file <- src1.list(true, mon)) {
                    val newFile = dest1.child(file.name)

                    try {
                        if (file.isFile)
                            copyFile(file, newFile)
                        else if (file.isDirectory)
                            copyDirectory(file, newFile)
                        else
                            notFoundCnt += 1
                    }
                    catch {
                        case ignored: FileNotFoundException ⇒ notFoundCnt += 1
                        case ignored: NoSuchFileException ⇒ notFoundCnt += 1
                    }
                }
            }
            else
                throw new VisorFileMkDirFailedException(dest1)
        }

        try {
            try {
                if (src0.isFile)
                    copyFile(src0, if (dest0.isDirectory) dest0.child(src0.name) else dest0)
                else if (src0.isDirectory)
                    copyDirectory(src0, dest0)
                else
                    notFoundCnt += 1
            }
            catch {
                case ignored: FileNotFoundException ⇒ notFoundCnt += 1
                case ignored: NoSuchFileException ⇒ notFoundCnt += 1
            }
        }
        catch {
            // Swallowed: the partially written file, if any, is removed and the not-found count is
            // still returned.
            case e: VisorCancellationException ⇒ e.file foreach (_.delete())

            case e: VisorFileGuardException ⇒
                e.file.delete()

                throw e.getCause
        }

        notFoundCnt
    }
}
