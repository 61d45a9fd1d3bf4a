/*
 * Asks whether to move the files selected in one folder panel into the current folder of another
 * panel, then performs the move under a progress monitor. Within one file system each file is
 * moved in place. Across file systems each file is copied and then its source is deleted, unless
 * the run was canceled or the overwrite prompt was skipped. The file manager stays locked for the
 * whole run; the final callback unlocks it and refreshes both panels. The companion's openFor
 * builds the dialog over the source panel's window and shows it.
 */
package org.renvano.visor.gui.tabs.fsmanager.dialogs

import java.awt.Window
import java.awt.event.ActionEvent
import java.io.IOException
import javax.swing.{SwingUtilities, JPanel}
import org.renvano.visor.common.{VisorProgressMonitor, VisorProgressMonitorDialog}
import org.renvano.visor.fs.VisorFileUtils._
import org.renvano.visor.fs.{VisorFileCached, VisorFileOperation, VisorFile, VisorFileManager}
import org.renvano.visor.gui.common.{VisorAction, VisorButton, VisorDialog, VisorDialogBanner, VisorStyledLabel}
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.tabs.fsmanager.VisorFsFolderPanel
import org.renvano.visor.gui.{VisorGuiUtils => g}

/**
 * Move files dialog
 */
class VisorFilesMoveDialog(
    fileManager: VisorFileManager,
    filesCached: Seq[VisorFileCached],
    destFolderCached: VisorFileCached,
    win: Window,
    onDone: (Boolean) => Unit) extends VisorDialog(win) {
    /**
     * The selection and destination are read once, when the dialog is built, so later changes in
     * either panel do not alter what gets moved.
     */
    private[this] val filesToMove: Seq[VisorFile] = filesCached.map(_.file)

    private[this] val destFolder: VisorFile = destFolderCached.file

    closeAct.setName("Cancel")
    closeAct.setTooltip("<html><b>Closes</b> Files Move Dialog</html>")

    private[this] val moveAct = VisorAction(
        name = "Move",
        icon = "folder_into",
        tooltip = "<html><b>Move</b> Selected Files To New Location</html>",
        body = (e: ActionEvent) => {
            // The confirmation dialog closes before the work starts, and the progress dialog takes
            // its place.
            close()

            VisorProgressMonitorDialog.spawn(win, "Moving...", 0, (mon: VisorProgressMonitor) => {
                assert(mon != null)

                // Setting overwriteOption to -1 keeps an answer left over from an earlier
                // operation from being read as a skip answer below.
                fileManager.locked = true
                fileManager.overwriteOption = -1

                val monOpt = Option(mon)

                // Cancellation is checked only between files, so a file that is already being
                // moved finishes its step.
                for (file <- filesToMove if !mon.isCanceled) {
                    val destFile = destFolder.child(file.name)

                    if (file.fs == destFile.fs) {
                        // When the in-place move fails, the message says whether a same-named
                        // entry already exists at the destination or whether the source may be
                        // locked or lack permission.
                        if (!file.moveFsLocal(destFile, monOpt)) {
                            val fileName = g.shortenPath(file.path)._1

                            // Throwing ends the loop, so files after the failing one are not
                            // moved.
                            throw new IOException(
                                if (destFile.exists)
                                    g.folderOrFile(file.isDirectory, true) + " with such name already exists within same file system."
                                else
                                    g.folderOrFile(file.isDirectory, true) + " <b>" + fileName + "</b>" +
                                    (if (fileName.size > 50) "<br>" else " ") + "may be locked by another process or permission denied."
                            )
                        }
                    }
                    else {
                        fileManager.copy(file, destFile, true, monOpt, "Moving")

                        val skipped = fileManager.overwriteOption == VisorOverwriteConfirmationDialog.SKIP_OPTION ||
                            fileManager.overwriteOption == VisorOverwriteConfirmationDialog.SKIP_ALL_OPTION

                        // The source is kept when the copy was canceled or skipped. Deletion
                        // happens only after a copy that was not skipped.
                        if (!mon.isCanceled && !skipped && !file.delete(true, monOpt)) {
                            val fileName = g.shortenPath(file.path)._1

                            throw new IOException(
                                g.folderOrFile(file.isDirectory, true) + " <b>" + fileName + "</b>" +
                                (if (fileName.size > 50) "<br>" else " ") + "may be locked by another process or permission denied."
                            )
                        }
                    }
                }
            }, (items: Seq[Any]) => {
                // Overwrite all is the answer used when no confirmation is asked.
                var res = VisorOverwriteConfirmationDialog.OVERWRITE_ALL_OPTION

                // With two or more items, the head is the incoming file and the last is the
                // existing one. The user's answer is awaited on the event thread before it is
                // returned. With fewer items, overwrite all is returned without asking.
                if (items.size > 1) {
                    val newFile = items.head.asInstanceOf[VisorFile].cached
                    val existingFile = items.last.asInstanceOf[VisorFile].cached

                    g.edtInvokeAndWait {
                        res = VisorOverwriteConfirmationDialog.openFor(win, newFile, existingFile)
                    }
                }

                res
            }, (e: Exception) => {
                errorMessage(VisorFileOperation.MOVE, destFolder.fs, e)
            }, (failed: Boolean) => {
                // This callback releases the lock set at the start and refreshes both panels so
                // they show the new contents.
                fileManager.locked = false

                onDone(failed)
            }
            )
        }
    )

    /**
     * The message and tooltip depend on how many files are selected. When nothing is selected,
     * Move is disabled.
     */
    private[dialogs] val (moveMsg, moveTip) = filesToMove.size match {
        case 0 =>
            moveAct.setEnabled(false)

            "Nothing to move. Select files and try again." -> "Nothing Was Selected To Move."
        case 1 =>
            val file = filesToMove.head
            val srcFull = file.fullName
            val destFull = destFolder.fullName
            val (srcShort, srcShortened) = g.escapeShortenPathTup(srcFull)
            val (destShort, destShortened) = g.escapeShortenPathTup(destFolder.fullName)
            // Line breaks are used if either path was shortened or if the two full names together
            // exceed 100 characters. For example, 60 + 50 = 110, so breaks are inserted.
            val shortened = srcShortened || destShortened || (srcFull.length + destFull.length > 100)
            val breaks = g.breaks(shortened)

            "Are you sure you want to move %s%s{%s:b}%sto {%s:b}?".format(
                g.folderOrFile(file.isDirectory), breaks._1, srcShort, breaks._1, destShort
            ) -> "<html>%s <b>%s</b>%sWill Be Moved To <b>%s</b></html>".format(
                g.folderOrFile(file.isDirectory, true), srcFull, breaks._2, destFull
            )
        // For several items, only the count and the destination path are shown.
        case n =>
            val fullName = destFolder.fullName
            val (path, shortened) = g.escapeShortenPathTup(fullName)
            val br = g.breaks(shortened)

            "<html>Are you sure you want to move <b>%d</b> items%sto <b>%s</b><html>?".format(n, br._1, path) ->
                "<html><b>%d</b> Items Will Be Moved%sTo <b>%s</b></html>".format(n, br._2, fullName)
    }

    VisorMigLayoutHelper(this, "ins 10 10 10 10, wrap", "[fill,400]", "[]10[]")
        .add(new VisorDialogBanner("folder_into", "Move", "Move selected files"), "north")
        .add(VisorStyledLabel(moveMsg, moveTip))
        .add(VisorMigLayoutHelper(new JPanel(), "ins 0", "[]10[]")
            .add(VisorButton(moveAct))
            .add(VisorButton(closeAct))
            .container, "w pref!, center")

    // Move is the default action and Cancel is the escape action.
    setDefaultAction(moveAct)
    setEscAction(closeAct)
    setResizable(false)
}

/**
 * Companion object for `VisorFilesMoveDialog` class.
 */
object VisorFilesMoveDialog {
    /**
     * Opens visor move dialog.
     *
     * @param fileManager File manager to use.
     * @param srcPnl Source panel containing files to move.
     * @param destPnl Destination panel for files to move.
     * @param destFolder Optional destination folder, current folder of destination panel is used by default.
     */
    def openFor(
        fileManager: VisorFileManager,
        srcPnl: VisorFsFolderPanel,
        destPnl: VisorFsFolderPanel,
        destFolder: Option[VisorFileCached] = None) {
        assert(fileManager != null)
        assert(srcPnl != null)
        assert(destPnl != null)
        // The source and destination panels must be different objects.
        assert(srcPnl != destPnl)

        // The owner window comes from the source panel, and the dialog is shown centered.
        new VisorFilesMoveDialog(fileManager, srcPnl.getSelectedFiles, destFolder.getOrElse(destPnl.currentFolder),
            srcPnl.win,
            (failed: Boolean) => {
                srcPnl.refresh(failed)
                destPnl.refresh(failed)
            }
        ).centerShow()
    }
}
