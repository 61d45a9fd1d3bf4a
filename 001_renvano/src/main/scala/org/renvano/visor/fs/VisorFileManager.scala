/*
 * Copies single files or whole directory trees between VisorFile locations. copy dispatches to
 * copyFile or to the recursive copyDirectory, which share one byte buffer and the overwriteOption
 * state. Cancellations and guarded failures are raised deep inside and resolved in copy, where any
 * partially written target is deleted.
 */
package org.renvano.visor.fs

import org.renvano.visor.common.VisorProgressMonitor
import org.apache.commons.io.FilenameUtils
import java.io.IOException
import org.renvano.grid.util.GridUtils
import org.renvano.visor.gui.VisorGuiUtils
import org.renvano.visor.gui.pref.VisorPreferences

/**
 * Manages VisorFile operation.
 */
trait VisorFileManager {
    /**
     * Volatile because it is read and written from whichever thread runs a copy. copy resets it only
     * after a cancel, so any other last answer carries over to later files and later calls.
     */
    @volatile var overwriteOption = -1
    @volatile var locked = false

    /**
     * Copies a files or folders to new location.
     *
     * @param src0 Source file or directory.
     * @param dest0 Destination file or directory.
     * @param askOverwrite Boolean flag indicating whether to ask before overwriting existing files.
     * @param mon Monitor.
     * @param msg Message to display.
     */
    @throws(classOf[UnsupportedOperationException])
    @throws(classOf[IOException])
    def copy(
        src0: VisorFile,
        dest0: VisorFile,
        askOverwrite: Boolean = false,
        mon: Option[VisorProgressMonitor] = None,
        msg: String = "Copying"
    ) {
        assert(src0 != null)
        assert(dest0 != null)

        // The preference value is in kilobytes; one buffer serves every file of the copy.
        val buf = new Array[Byte](VisorPreferences.getFileManagerBuffer * 1024)

        try {
            if (src0.isFile)
                // When the destination is a directory, the target becomes a child of that directory
                // named like the source.
                copyFile(src0, if (dest0.isDirectory) dest0.child(src0.name) else dest0, askOverwrite, mon, msg, buf)
            else if (src0.isDirectory)
                copyDirectory(src0, dest0, askOverwrite, mon, msg, buf)
        }
        catch {
            // Cancellation is swallowed, so copy returns normally. Only a cancellation raised
            // mid-write carries a file to delete.
            case e: VisorCancellationException => e.file.foreach(_.delete())

            case fge: VisorFileGuardException =>
                fge.file.delete()

                // Deletes the half-written target, then rethrows the original failure rather than
                // the wrapper.
                throw fge.getCause
        }
    }

    private def copyFile(
        src: VisorFile,
        dest: VisorFile,
        askOverwrite: Boolean,
        mon: Option[VisorProgressMonitor],
        msg: String,
        buf: Array[Byte]
    ) {
        if (src.fullName.compareTo(dest.fullName) == 0)
            throw new IOException("Can not copy or move file into itself.")

        mon foreach (m => {
            if (m.isCanceled)
                throw new VisorCancellationException

            m.onTotal(0)
            m.onDescription("%s\\: {%s:b}".format(msg,
                VisorGuiUtils.escapeShortenPath(src.fullName, 100 - msg.length)))

            // The overwrite check sits inside the monitor block, so without a monitor existing
            // files are always overwritten. A return inside this closure leaves copyFile entirely.
            if (askOverwrite && dest.exists && overwriteOption != 200) {
                if (overwriteOption == 400)
                    return

                if (overwriteOption == 100 || overwriteOption == 300)
                    overwriteOption = -1

                // Values 100 and 300 were reset to -1 above, so the user is asked again on the
                // next existing file. An answer of 200 stops later questions, and 400 makes every
                // later existing file return unchanged.
                if (overwriteOption < 0)
                    overwriteOption = m.onConfirm(Seq(src, dest))

                if (overwriteOption == 2) {
                    m.cancel()

                    overwriteOption = -1

                    throw new VisorCancellationException
                }

                if (overwriteOption == 300 || overwriteOption == 400)
                    return
            }
        })

        // Total: open + read + close.
        mon foreach (m => {
            // For a 10 KB file this is max(3, 10 + 2) = 12 steps: one for opening, at least one
            // per buffer read, and one at the end.
            m.onTotal(math.max(3, (src.length / 1024).toInt + 2))
            m.onStep(1)
        })

        val in = src.read()

        try {
            try {
                val out = dest.create(overwrite = true)

                try {
                    var read = 0

                    do {
                        mon match {
                            // Checked before each read. Attaching dest lets copy delete the
                            // partial file.
                            case Some(m) if m.isCanceled => throw new VisorCancellationException(Some(dest))

                            case _ =>
                        }

                        read = in.read(buf)

                        if (read > 0) {
                            out.write(buf, 0, read)

                            mon foreach (_.onStep(math.max(1, read / 1024)))
                        }
                    }
                    while (read > 0)

                    mon foreach (_.onStep(1))

                    out.flush()
                }
                finally {
                    GridUtils.closeQuiet(out)
                }
            }
            finally {
                GridUtils.closeQuiet(in)
            }
        }
        catch {
            // Without this case, cancellation would be wrapped as a guard failure and copy would
            // rethrow it instead of returning quietly.
            case e: VisorCancellationException => throw e

            // Any read, write or close failure marks dest for deletion by copy.
            case e: Exception => throw new VisorFileGuardException(dest, e)
        }
    }

    private def copyDirectory(
        src: VisorFile,
        dest: VisorFile,
        askOverwrite: Boolean,
        mon: Option[VisorProgressMonitor],
        msg: String,
        buf: Array[Byte]) {
        // Appending the separator stops "/data/a" from matching "/data/ab", while "/data/a/sub" is
        // still caught as a subfolder.
        val srcPath = FilenameUtils.separatorsToUnix(src.path + src.separatorChar)
        val destPath = FilenameUtils.separatorsToUnix(dest.path)

        if (destPath.startsWith(srcPath))
            throw new IOException("Can not copy or move parent folder to its subfolder.")

        dest.mkdirs(mon)

        // Children are copied depth first, and the same monitor, buffer and overwrite state are
        // threaded through the whole recursion.
        src.list(suppress = true, mon).foreach(file => {
            val newFile = dest.child(file.name)

            if (file.isFile)
                copyFile(file, newFile, askOverwrite, mon, msg, buf)
            else if (file.isDirectory)
                copyDirectory(file, newFile, askOverwrite, mon, msg, buf)
        })
    }
}
