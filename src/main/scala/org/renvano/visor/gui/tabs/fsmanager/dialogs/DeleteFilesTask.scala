package org.renvano.visor.gui.tabs.fsmanager.dialogs

import org.renvano.visor.fs._
import org.renvano.visor.common.VisorProgressMonitor
import org.renvano.visor.gui.msgbox.VisorMessageBox
import org.renvano.visor.gui.VisorGuiUtils

/**
 * Delete files processor.
 *
 * @param outer Outer class reference.
 */
class DeleteFilesTask(outer: VisorFilesDeleteDialog) extends ((VisorProgressMonitor) => Unit) {
    /**
     * @param mon Progress monitor.
     */
    override def apply(mon: VisorProgressMonitor) {
        assert(mon != null)

        // 1. Lock file manager.
        outer.fileMgr.locked = true

        // 2. Report first step.
        mon.onStep(1)

        // 3. Delete selected files.
        var notDeletedCnt = 0

        {
            val monOpt = Some(mon)

            var it = outer.filesToDel.iterator
            var z = true

            while (z && it.hasNext) {
                val file = it.next()

                if (mon.isCanceled) {
                    z = false
                }

                if (z) {
                    if (file.exists()) {
                        if (!file.delete(skipTrash = true, monOpt) && file.exists())
                            throw new VisorFileLockedException(file)
                    }
                    else {
                        notDeletedCnt += 1
                    }

                    mon.onStep(1)
                }
            }
        }

        if (notDeletedCnt > 0) {
            // Need to show warning that some files were not deleted,
            // because they were not existed already.
            VisorGuiUtils.edtInvokeAndWait {
                VisorMessageBox.wtf(outer.win,
                    <html>
                        <b>Number of not deleted files or folders: { notDeletedCnt }.</b>
                        <br/>Because they don't exist anymore.
                    </html>,
                    log = true
                )
            }
        }
    }
}
