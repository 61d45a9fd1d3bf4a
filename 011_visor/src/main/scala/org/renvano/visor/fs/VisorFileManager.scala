/*
 * Deletes VisorFile trees and copies or moves them, driven by an optional progress monitor, and
 * collects per-file problems as VisorFileException values instead of stopping. copy hands each
 * source to nested copyFile or copyDirectory; copyDirectory recurses through the children, and
 * both reuse delete to clear a destination being overwritten and to remove the source after a
 * move. The mutable option fields are shared across all calls on the same instance, so an answer
 * returned by the monitor's onConfirm for one file can decide what happens to later files.
 * Cancellation, and I/O failure when no monitor is present, escape as exceptions, which copy turns
 * into cleanup of the affected file.
 */
package org.renvano.visor.fs

import java.io.{FileNotFoundException, IOException}
import java.nio.file.{AccessDeniedException, NoSuchFileException}

import org.apache.ignite.internal.util.IgniteUtils._
import org.renvano.visor.common.VisorProgressMonitor
import org.renvano.visor.gui.pref.VisorPreferences
import org.renvano.visor.gui.VisorGuiUtils._

import scala.collection.mutable.ArrayBuffer

/**
 * Trait that provides all file manager operations with VisorFileSystem in GUI.
 */
trait VisorFileManager {
    /** Folders overwrite option. */
    @volatile var folderOverwriteOption = 600
    /** Files overwrite option. */
    @volatile var overwriteOption = 200
    /** Skip exception option. */
    @volatile var skipExceptionOption = 400
    /** Operation lock. */
    @volatile var locked = false

    /**
     * Try delete files.
     *
     * @param files Files to delete.
     * @param askOverwrite Ask what to do when deletion of a file fails.
     * @param mon Progress monitor.
     * @param skipAction Operation reported for files that were not deleted.
     * @return List of files not deleted.
     */
    @throws[UnsupportedOperationException](classOf[UnsupportedOperationException])
    @throws[IOException](classOf[IOException])
    def delete(files: Seq[VisorFileCached],
        askOverwrite: Boolean = true,
        mon: Option[VisorProgressMonitor] = None,
        skipAction: VisorFileOperation.VisorFileOperation = VisorFileOperation.DELETE): ArrayBuffer[VisorFileException] = {

        // Collects one entry per file left in place; inside copy these entries are merged into
        // copy's own result list.
        val notDeleted = ArrayBuffer.empty[VisorFileException]

        /**
         * @param file File that can not be deleted by some reasons.
         * @param msg Issue description.
         */
        def skipDeleted(file: VisorFile, msg: String) {
            notDeleted += VisorFileException(file, msg, skipAction)
        }

        // AccessDeniedException gets a fixed text; every other IOException contributes its own
        // message.
        def exceptionMessage(e: IOException) = {
            e match {
                case ignored: AccessDeniedException => "Access denied"
                case _ => e.getMessage
            }
        }

        for (vf <- files) {
            val file = vf.file

            // Check that operation is not cancelled.
            mon.foreach(m => {
                // Checked before each file; the exception carries the file that was about to be
                // deleted.
                if (m.isCanceled)
                    throw new VisorCancellationException(Some(file))
            })

            if (file.exists()) {
                try {
                    // A false return counts as a failure only if the file is still there; if it
                    // vanished anyway, nothing is recorded.
                    if (!file.delete(rmdir = true, progress = mon) && file.exists()) {
                        skipDeleted(file, "File locked by another process or permission denied.")
                    }
                }
                catch {
                    case e: IOException =>
                        mon match {
                            case Some(m) => if (askOverwrite) {
                                // The shared skipExceptionOption is traced here: 300 goes back to
                                // -1 so the monitor is asked again for this failure, while 400
                                // stays and records every later failure without asking. -1 passes
                                // the file and exception to onConfirm, and the answer is kept for
                                // the next failure.
                                if (skipExceptionOption == 300)
                                    skipExceptionOption = -1

                                if (skipExceptionOption == -1)
                                    skipExceptionOption = m.onConfirm(Seq(file, e))

                                // An answer of 2 cancels the monitor and aborts the whole loop;
                                // files already handled keep their state.
                                if (skipExceptionOption == 2) {
                                    m.cancel()

                                    throw new VisorCancellationException(None)
                                }
                                else if (skipExceptionOption == 300 || skipExceptionOption == 400)
                                    skipDeleted(file, exceptionMessage(e))
                            }
                            else
                                // With askOverwrite false the failure is recorded without
                                // consulting the shared option, which is how copy always calls
                                // delete.
                                skipDeleted(file, exceptionMessage(e))

                            case None =>
                                // Without a monitor no one can be asked, so the error escapes
                                // wrapped with the file; copy catches this, deletes that file and
                                // rethrows the original cause.
                                throw new VisorFileGuardException(file, e)
                        }
                }
            }
            else
                // A file already missing is still reported rather than silently ignored.
                skipDeleted(file, "File not found.")

            // One step per input file, whether it was deleted, skipped or missing.
            mon.foreach(m => m.onStep(1))
        }

        notDeleted
    }

    /**
     * Copy or move file or folder.
     *
     * @param src0 Source file or folder.
     * @param dest0 Destination file or folder.
     * @param askOverwrite Ask about overwrite if destination already exist.
     * @param mon Progress monitor.
     * @param msg Message prefix for text displayed in progress monitor.
     * @param deleteAfterCopy If `true` then delete source file or folder after copy (in this case operation is move).
     * @return List of files and folders not moved or copied with reasons.
     */
    @throws[UnsupportedOperationException](classOf[UnsupportedOperationException])
    @throws[IOException](classOf[IOException])
    def copy(src0: VisorFile, dest0: VisorFile, askOverwrite: Boolean = false,
        mon: Option[VisorProgressMonitor] = None, msg: String = "Copying",
        deleteAfterCopy: Boolean = false): Seq[VisorFileException] = {
        assert(src0 != null)
        assert(dest0 != null)

        // Collects every per-file problem of the copy: missing sources, type clashes, refused
        // overwrites and problems from the deletes that copy performs.
        val notFound = ArrayBuffer.empty[VisorFileException]

        // Files and folders that were failed to copy because of internal error.
        val failed = ArrayBuffer.empty[VisorFileCached]

        /**
         * @param src Source file or folder.
         * @param e Optional error if tri to move file failed.
         */
        def skip(src: VisorFile, e: Option[Throwable]) {
            // An exception supplies the reason; without one, the source clashes with a destination
            // of the other kind, and the message depends on whether the source is a file or a
            // directory.
            e match {
                case Some(e) => e match {
                        case e: FileNotFoundException =>
                            notFound += VisorFileException(src, "File not found")

                        case e: NoSuchFileException =>
                            notFound += VisorFileException(src, "File not found")

                        case e: Throwable => notFound += VisorFileException(src, e.getMessage)
                    }

                case None => if(src.isFile)
                    notFound += VisorFileException(src, "Cannot overwrite directory by file")
                else if(src.isDirectory)
                    notFound += VisorFileException(src, "Cannot overwrite file by directory")
            }
        }

        // Buffer for copying.
        val buf = new Array[Byte](VisorPreferences.fileManagerBuffer * 1024)

        /**
         * @param src1 File to copy.
         * @param dest1 Where to copy.
         * @return `True` if file was copied.
         */
        def copyFile(src1: VisorFile, dest1: VisorFile): Boolean = {
            // Stays false on every early return, so a skipped or refused overwrite counts as not
            // copied.
            var copied = false

            // Check that operation is not cancelled.
            mon.foreach(m => {
                if (m.isCanceled)
                    throw new VisorCancellationException(None)
                else {
                    // Resets the total before any confirmation; the real total is set once the
                    // overwrite decision is made.
                    m.onTotal(0)
                    m.onDescription(msg + "\\: {" + escapeShortenPath(src1.fullName, 100 - msg.length) + ":b}")
                }

                // Runs only with askOverwrite, an existing destination and overwriteOption other
                // than 200; with 200 the file is simply replaced through create(overwrite = true).
                // 400 skips at once, and 100 or 300 go back to -1 so onConfirm is asked for this
                // file.
                if (askOverwrite && overwriteOption != 200 && dest1.exists()) {
                    if (overwriteOption == 400)
                        // Returns inside this closure are non-local and leave copyFile itself, not
                        // just the foreach.
                        return copied
                    else if (overwriteOption == 100 || overwriteOption == 300)
                        overwriteOption = -1

                    if (overwriteOption == -1)
                        overwriteOption = m.onConfirm(Seq(src1, dest1))

                    // Answer 2 cancels; 300 or 400 skip this file; 100 or 200 first delete the
                    // destination, and if that deletion reports any problem the file is recorded
                    // and skipped.
                    if (overwriteOption == 2) {
                        m.cancel()

                        throw new VisorCancellationException(None)
                    }
                    else if (overwriteOption == 300 || overwriteOption == 400) {
                        return copied
                    }
                    else if (overwriteOption == 100 || overwriteOption == 200) {
                        if (delete(Seq(dest1.cached), askOverwrite = false, mon, VisorFileOperation.MOVE).nonEmpty) {
                            notFound += VisorFileException(src1, "Can not overwrite destination file")

                            return copied
                        }
                    }
                }
            })

            mon.foreach(m => {
                // Units are roughly kilobytes plus two, at least 3. For example, a 10240-byte file
                // gives 12: one step here, ten from the read loop (read/1024 per buffer, at least
                // 1) and one after it.
                m.onTotal(math.max(3, (src1.length / 1024).asInstanceOf[Int] + 2))
                m.onStep(1)
            })

            try {
                // Set when moveFsLocal has already moved the file within one file system, so the
                // streamed copy and the source delete are both skipped; this is tried only for
                // moves.
                var done = false

                // Optimization for local file system.
                if (deleteAfterCopy && src1.fs == dest1.fs && src1.moveFsLocal(dest1, mon)) {
                    copied = true

                    done = true
                }

                if (!done) {
                    val in = src1.read()

                    try {
                        val out = dest1.create(overwrite = true)

                        try {
                            var read = 0

                            do {
                                // Checked before every buffer read; the exception carries dest1 so
                                // that copy's outer handler deletes the partly written file.
                                mon.foreach(m => {
                                    if (m.isCanceled)
                                        throw new VisorCancellationException(Some(dest1))
                                })

                                // The loop ends on the first read that returns 0 or less; only
                                // positive counts are written and reported.
                                read = in.read(buf)

                                if (read > 0) {
                                    out.write(buf, 0, read)

                                    mon.foreach(m => m.onStep(math.max(1, read / 1024)))
                                }

                            }
                            while (read > 0)

                            mon.foreach(m => m.onStep(1))

                            out.flush()

                            // All is bueno.
                            copied = true
                        }
                        finally {
                            // closeQuiet is used so that closing cannot replace an exception
                            // thrown by the copy loop.
                            closeQuiet(out)
                        }
                    }
                    finally {
                        closeQuiet(in)
                    }

                    // For a move the source is deleted only after a complete copy, and any
                    // problems with that delete join the result list.
                    if (deleteAfterCopy)
                        notFound ++= delete(Seq(src1.cached), askOverwrite = false, mon, VisorFileOperation.MOVE)
                }
            }
            catch {
                // Cancellation passes through untouched so that copy can clean up; every other
                // error goes through the same skipExceptionOption handling as in delete.
                case ce: VisorCancellationException => throw ce

                case e: Exception =>
                    mon match {
                        case Some(m) => if (askOverwrite) {
                            if (skipExceptionOption == 300)
                                skipExceptionOption = -1

                            if (skipExceptionOption == -1)
                                skipExceptionOption = m.onConfirm(Seq(src1, e))

                            if (skipExceptionOption == 2) {
                                m.cancel()

                                throw new VisorCancellationException(None)
                            }
                            else if (skipExceptionOption == 300 || skipExceptionOption == 400) {
                                skip(src1, Some(e))

                                // The partial destination is queued and removed only after the
                                // whole copy has finished.
                                failed += dest1.cached
                            }
                        }
                        else {
                            skip(src1, Some(e))

                            failed += dest1.cached
                        }

                        case None =>
                            // Without a monitor the error aborts the whole copy; copy then deletes
                            // dest1 and rethrows the original cause.
                            throw new VisorFileGuardException(dest1, e)
                    }
            }

            copied
        }

        /**
         * @param src1 Folder to copy.
         * @param dest1 Destination folder.
         * @param parentFolderOvrOpt Folder overwrite option set on parent folder.
         * @return `True` if folder was copied or `false` otherwise.
         */
        def copyDirectory(src1: VisorFile, dest1: VisorFile, parentFolderOvrOpt: Option[Int] = None): Boolean = {
            var skipFolder = false

            var parFldOvrOpt = parentFolderOvrOpt

            // Runs only when not cancelled, the destination exists, and a parent passed its choice
            // down, askOverwrite is set, or folderOverwriteOption is 200 or 400. With the default
            // 600 and askOverwrite false it is skipped, and the source is merged into the existing
            // folder.
            if (mon.foldLeft(true)((r, m) => r && !m.isCanceled) && dest1.exists()
                && (parentFolderOvrOpt.nonEmpty ||  askOverwrite || folderOverwriteOption == 200 || folderOverwriteOption == 400)) {
                // Without a monitor the current folderOverwriteOption is used; with one, a
                // parent's choice wins, -1 triggers onConfirm, and any other value is reused.
                val dirOpt = mon.foldLeft(folderOverwriteOption)((r, m) =>
                    parentFolderOvrOpt.getOrElse(if (folderOverwriteOption == -1) m.onConfirm(Seq(src1, dest1)) else folderOverwriteOption))

                // 100 and 500 reach child folders only through parFldOvrOpt, while 200, 400 and
                // 600 are stored in the shared field and so also apply to later calls. 100 and 200
                // delete the destination first; 300 and 400 skip this folder.
                dirOpt match {
                    case 2 => mon.foreach(m => m.cancel())

                    case 100 | 200 =>
                        if (delete(Seq(dest1.cached), askOverwrite = false, mon, VisorFileOperation.MOVE).nonEmpty) {
                            notFound += VisorFileException(src1, "Can not overwrite destination folder")

                            skipFolder = true
                        }

                        if (dirOpt == 100) parFldOvrOpt = Some(dirOpt) else folderOverwriteOption = dirOpt

                    case 300 => skipFolder = true

                    case 400 =>
                        skipFolder = true

                        folderOverwriteOption = dirOpt

                    case 500 => parFldOvrOpt = Some(dirOpt)

                    case 600 => folderOverwriteOption = dirOpt
                }
            }

            // Starts true unless the folder was skipped and is ANDed with every child's result, so
            // a move deletes the source folder only when all its children were copied.
            var copied = !skipFolder

            // Check that operation is not cancelled.
            if (mon.foldLeft(true)((r, m) => r && !m.isCanceled) && !skipFolder) {
                // Optimization for local file system.
                if (deleteAfterCopy && src1.fs == dest1.fs && src1.moveFsLocal(dest1, mon)) {
                    return true
                }

                dest1.mkdirs(mon)

                // A destination that still does not exist after mkdirs aborts with an exception
                // instead of failing once for every child.
                if (!dest1.exists())
                    throw new VisorFileMkDirFailedException(dest1)

                // Hidden entries are included. Each child is paired with the same name under dest1
                // and handled by its type, and a type clash with an existing destination is
                // recorded through skip.
                for (file <- src1.list(hidden = true, mon)) {
                    val newFile = dest1.child(file.name)

                    try {
                        if (file.isFile && sameType(file, newFile))
                            copied = copyFile(file, newFile) && copied
                        else if (file.isDirectory && sameType(file, newFile))
                            copied = copyDirectory(file, newFile, parFldOvrOpt) && copied
                        else {
                            skip(file, None)

                            copied = false
                        }
                    }
                    catch {
                        // A child that vanishes during the walk is recorded, and the walk
                        // continues with the next entry.
                        case e: FileNotFoundException => skip(file, Some(e))
                        case e: NoSuchFileException => skip(file, Some(e))
                    }
                }

                if (deleteAfterCopy && copied)
                    notFound ++= delete(Seq(src1.cached), askOverwrite = false, mon, VisorFileOperation.MOVE)
            }

            copied
        }

        /**
         * @param a File to check.
         * @param b Other file to check
         * @return `True` if both files are the same type: file or directory.
         */
        def sameType(a: VisorFile, b: VisorFile) = !b.exists() || (a.isFile && b.isFile || a.isDirectory && b.isDirectory)

        // The inner try records a missing source; the outer one turns cancellation and guard
        // exceptions into cleanup.
        try {
            try {
                if (src0.isFile && sameType(src0, dest0)) {
                    if (src0.fullName.compareTo(dest0.fullName) == 0)
                        skip(src0, Some(new IOException("Can not copy or move file into itself.")))
                    else
                        copyFile(src0, dest0)
                }
                else if (src0.isDirectory && sameType(src0, dest0)) {
                    // Refuses any destination path that begins with the source path, which covers
                    // the folder itself and anything inside it.
                    if (dest0.path.startsWith(src0.path))
                        skip(src0, Some(new IOException("Can not copy or move folder to itself or its subfolder.")))
                    else
                        copyDirectory(src0, dest0)
                }
                else
                    skip(src0, None)

                // Partial destinations left by failed file copies are deleted only after the whole
                // tree has been walked, and problems with that delete are reported too.
                if (failed.nonEmpty)
                    notFound ++= delete(failed, askOverwrite = false, mon)
            }
            catch {
                case e: FileNotFoundException => skip(src0, Some(e))
                case e: NoSuchFileException => skip(src0, Some(e))
            }
        }
        catch {
            // Deletes the file carried by the cancellation, such as a partly written destination,
            // then returns what was gathered so far.
            case e: VisorCancellationException =>
                e.file.foreach(f => f.delete())

            case e: VisorFileGuardException =>
                // The guard exception's file is removed and its cause rethrown, so callers without
                // a monitor see the original exception.
                e.file.delete()

                throw e.getCause
        }

        notFound
    }
}
