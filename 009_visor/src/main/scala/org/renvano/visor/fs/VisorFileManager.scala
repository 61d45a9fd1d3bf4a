/*
 * Copies a single file or a whole directory tree between VisorFile locations and reports progress,
 * cancellation and overwrite prompts through an optional VisorProgressMonitor. copy picks copyFile
 * or copyDirectory, and copyDirectory recurses through children and calls copyFile for each plain
 * file. copyFile streams data through one shared buffer. A cancellation carries the half-written
 * destination, and any other stream failure is wrapped in VisorFileGuardException; copy's outer
 * catch deletes that partial file in both cases. overwriteOption is shared across calls and
 * persists the user's last answer, so later files in the same or later copies can skip the prompt.
 */
package org.renvano.visor.fs

import org.renvano.visor.common.VisorProgressMonitor
import java.io.IOException
import org.apache.commons.io.FilenameUtils._
import org.renvano.grid.util.GridUtils
import org.renvano.visor.gui.pref.VisorPreferences
import org.renvano.visor.gui.VisorGuiUtils

/**
 * File manager functionality.
 */
trait VisorFileManager {
    /** Overwrite option for already existing files, updated by user's confirmation. */
    @volatile var overwriteOption = -1

    /**
     * @param src0 Source file.
     * @param dest0 Destination file, path to new file or destination folder.
     * @param askOverwrite If `true`, then callback will be used to notify on existing files.
     * @param mon Monitor that will receive notifications.
     * @param msg Operation name.
     */
    @throws(classOf[UnsupportedOperationException])
    @throws(classOf[IOException])
    def copy(
        src0: VisorFile,
        dest0: VisorFile,
        askOverwrite: Boolean = false,
        mon: Option[VisorProgressMonitor] = None,
        msg: String = "Copying") {
        assert(src0 != null)
        assert(dest0 != null)

        // The preference is in kilobytes, so a setting of 64 gives a 65536-byte buffer that every
        // file in the tree reuses.
        val buf = new Array[Byte](VisorPreferences.getFileManagerBuffer * 1024)

        try {
            def copyFile(src: VisorFile, dest: VisorFile) {
                // Exact full-name comparison catches only a file copied onto the same path; nested
                // folders are handled in copyDirectory.
                if (src.fullName.compareTo(dest.fullName) == 0)
                    throw new IOException("Can not copy or move file into itself.")

                // Callback before copying file.
                mon match {
                    case Some(m) =>
                        if (m.isCanceled)
                            // Cancellation before any stream is opened carries no file, so the
                            // outer catch has nothing to delete.
                            throw new VisorCancellationException(None)

                        // Update monitor.
                        m.onTotal(0)
                        m.onDescription(
                            "%s\\: {%s:b}".format(
                                msg,
                                VisorGuiUtils.escapeShortenPath(src.fullName, 100 - msg.length)._1
                            )
                        )

                        // Process already existing files.
                        if (askOverwrite && dest.exists && overwriteOption != 200) {
                            // Immediately exit if operation should be skipped.
                            if (overwriteOption == 400)
                                // The return leaves only copyFile, so a directory copy moves on to
                                // the next child.
                                return

                            // 100 and 300 are reset to -1 so the user is asked again for this
                            // file, while 400 keeps skipping and 200 never enters this block.
                            if (overwriteOption == 100 ||
                                overwriteOption == 300)
                                overwriteOption = -1

                            // Request callback and update selected option.
                            if (overwriteOption < 0)
                                // The returned answer replaces the shared option, which decides
                                // the next files too: 400 skips this and all later existing files
                                // without asking, 300 skips only this one, 100 overwrites only
                                // this one, and 200 overwrites everything after without asking.
                                overwriteOption = m.onConfirm(Seq(src, dest))

                            // If user canceled operation, the it should
                            // stop task immediately.
                            if (overwriteOption == 2) {
                                // Guarantee 2 things:
                                // 1. That 'isCancelled()' will return 'true'.
                                // 2. Immediately exit.
                                m.cancel()

                                // This is thrown before the destination is opened, so no partial
                                // file is attached.
                                throw new VisorCancellationException(None)
                            }

                            // Immediately exit if operation should be skipped.
                            if (overwriteOption == 300 ||
                                overwriteOption == 400)
                                return
                        }

                    case None => // No-op.
                }

                // Update monitor.
                mon.foreach(m => {
                    // The total is one start step, one end step and roughly one step per kilobyte,
                    // with a floor of 3; a 10240-byte file gives 12, and an empty file gives 3.
                    m.onTotal(math.max(3, (src.length / 1024).toInt + 2))
                    m.onStep(1)
                })

                val in = src.read()

                // Perform file copying.
                try {
                    try {
                        // Opened with overwrite forced, because the existing-file decision has
                        // already been made above.
                        val out = dest.create(overwrite = true)

                        try {
                            var read = 0

                            while ( {
                                mon match {
                                    case Some(m1) =>
                                        // Check for cancellation flag.
                                        if (m1.isCanceled)
                                            // The destination is attached so that copy's outer
                                            // handler can delete the unfinished file.
                                            throw new VisorCancellationException(Some(dest))

                                    case None => // No-op.
                                }

                                read = in.read(buf)

                                read > 0
                            }) {
                                out.write(buf, 0, read)

                                // Each chunk advances at least one step, so chunks smaller than
                                // 1024 bytes still move the progress bar.
                                mon.foreach(m => m.onStep(math.max(1, read / 1024)))
                            }

                            mon.foreach(m => m.onStep(1))

                            out.flush()
                        }
                        finally {
                            // Both streams are closed quietly in nested finally blocks, so the
                            // input is closed even when creating the output fails.
                            GridUtils.closeQuiet(out)
                        }
                    }
                    finally {
                        GridUtils.closeQuiet(in)
                    }
                }
                catch {
                    // Rethrown unwrapped so cancellation is not turned into a guard exception by
                    // the next case.
                    case e: VisorCancellationException => throw e

                    // Unfinished destination file will be deleted by caller.
                    case e: Exception => throw new VisorFileGuardException(dest, e)
                }
            }

            def copyDirectory(src: VisorFile, dest: VisorFile) {
                // The trailing separator stops sibling prefixes from matching: with source
                // /data/logs, /data/logs/old is rejected but /data/logs2 is allowed.
                val srcPath = separatorsToUnix(src.path + src.separatorChar)
                val destPath = separatorsToUnix(dest.path)

                if (destPath.startsWith(srcPath))
                    throw new IOException("Can not copy or move parent folder to its subfolder.")

                // Create destination directory.
                dest.mkdirs(mon)

                for (cached <- src.list(suppress = true)) {
                    val file = cached.file

                    val newFile = dest.child(file.name)

                    if (file.isFile)
                        copyFile(file, newFile)
                    else
                        copyDirectory(file, newFile)
                }
            }

            if (src0.isFile)
                // For a single file, a directory destination is replaced by a child of that
                // directory named like the source file.
                copyFile(src0, if (dest0.isDirectory) dest0.child(src0.name) else dest0)
            else
                copyDirectory(src0, dest0)
        }
        catch {
            // Cancellation ends the copy quietly: the partial file is removed and copy returns
            // normally to the caller.
            case e: VisorCancellationException =>
                e.file match {
                    case Some(file) =>
                        // Delete unfinished file.
                        file.delete()

                    case None => // No-op.
                }

            case e: VisorFileGuardException =>
                // Delete unfinished file.
                e.file.delete()

                // The original cause is rethrown after cleanup, so callers see the underlying
                // IOException or other error.
                throw e.getCause
        }
    }

    @volatile var locked = false
}

/**
 * Cancellation exception.
 *
 * @param file Optional file that was being copied when cancellation occurred.
 */
class VisorCancellationException(val file: Option[VisorFile] = None) extends Exception

/**
 * File guard exception.
 *
 * @param file File.
 * @param cause Inner exception.
 */
class VisorFileGuardException(val file: VisorFile, cause: Throwable) extends Exception(cause)
