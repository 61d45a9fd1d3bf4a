package org.renvano.visor.gui.tabs.fsmanager.dialogs

import org.renvano.visor.fs._
import java.nio.file._
import org.renvano.visor.common.VisorProgressMonitor
import org.renvano.visor.gui.msgbox.VisorMessageBox
import org.renvano.visor.gui.VisorGuiUtils

/**
 * Copy files processor.
 *
 * @param outer Outer class reference.
 */
class CopyFilesTask(outer: VisorFilesCopyDialog) extends ((VisorProgressMonitor) => Unit) {
    /**
     * @param mon Progress monitor.
     */
    override def apply(mon: VisorProgressMonitor) {
        assert(mon != null)

        // 1. Lock file manager.
        outer.fileManager.locked = true

        outer.fileManager.overwriteOption = -1

        // 2. Copy selected files.
        var notFoundCnt = 0

        try {

            val monOpt = Some(mon)

            var it = outer.filesToCopy.iterator
            var z = true

            while (z && it.hasNext) {
                if (mon.isCanceled) {
                    z = false
                }

                if (z) {
                    val src = it.next().file

                    // Determine destination file, it could be different for each source file.
                    val dest =
                        try {
                            outer.destFolder.child(src.name())
                        }
                        catch {
                            case _: NoSuchFileException =>
                                throw new VisorFileDestinationNotFoundException(outer.destFolder)
                        }

                    notFoundCnt += outer.fileManager.copy(src, dest, askOverwrite = true, monOpt)
                }
            }

            if (notFoundCnt > 0) {
                // Need to show warning that some files were not copied,
                // because they were not existed already.
                VisorGuiUtils.edtInvokeAndWait {
                    VisorMessageBox.wtf(outer.win,
                        <html>
                            <b>Number of not copied files or folders: { notFoundCnt }.</b>
                            <br/>Because they don't exist anymore.
                        </html>,
                        log = true
                    )
                }
            }
        }
        finally {
            outer.fileManager.locked = false
        }
    }
}
