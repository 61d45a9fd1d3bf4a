/*
 * Shows a confirmation dialog for copying the files selected in one folder panel into the current
 * folder of another panel. The selection and the destination are captured once, when the dialog is
 * built. The confirmation text depends on how many files were selected. Confirming closes the
 * dialog and starts a progress dialog. That dialog receives callbacks to copy each file, ask about
 * overwrites, report errors and, at the end, unlock the file manager and refresh both panels.
 */
package org.renvano.visor.gui.tabs.fsmanager.dialogs

import java.awt.Window
import java.awt.event._
import javax.swing.SwingUtilities._

import org.renvano.visor.fs._
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.common._
import org.renvano.visor.fs.VisorFileOperation._
import org.renvano.visor.fs.VisorFileUtils._
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.tabs.fsmanager.VisorFsFolderPanel

/**
 * ==Overview==
 * Visor 'copy' dialog.
 *
 * ==Usage==
 * Copy files selected on the source panel to the current folder of the destination panel.
 */
class VisorFilesCopyDialog(fileManager: VisorFileManager, filesCached: Seq[VisorFileCached],
    destFolder: VisorFileCached, win: Window, onDone: (Boolean) => Unit) extends VisorDialog(win) {
    /** All selected files for copying. */
    private val filesToCopy = filesCached.map(_.file)
    
    // Adjust predefined close action.
    closeAct.setName("Cancel")
    closeAct.setTooltip("<html><b>Closes</b> File Copy Dialog</html>")

    /** Copy action. */
    private[this] val copyAct = VisorAction("Copy", "<html><b>Copy</b> Selected Files To New Location</html>",
        "folder_add") {
        // The dialog is closed first, so only the progress dialog stays open while the four
        // callbacks below do the work.
        _: ActionEvent =>
            // Close this dialog.
            close()

            // Copy selected files to destination folder.
            val monitorAction = (mon: VisorProgressMonitor) => {
                assert(mon != null)
                // The file manager stays locked until doneAction clears the flag. The overwrite
                // option is reset to -1 at the start of every run.
                fileManager.locked = true
                fileManager.overwriteOption = -1

                val monOpt = Some(mon)

                val it = filesToCopy.iterator
                var proceed = true

                // Stop copying as soon as the monitor is canceled.
                while (proceed && it.hasNext) {
                    // Cancellation is checked before each file, so a file that has already started
                    // is copied in full and only the remaining files are skipped.
                    if (mon.isCanceled)
                        proceed = false

                    if (proceed) {
                        val file = it.next()

                        // Each file keeps its own name under the destination folder. The shared
                        // monitor is passed to every copy so progress and cancellation cover the
                        // whole batch.
                        fileManager.copy(file, destFolder.child(file.name), true, monOpt)
                    }
                }
            }

            val overwriteAction = (items: Seq[Any]) => {
                // When fewer than two items are passed, no dialog is shown and 200 is returned
                // unchanged.
                var res = 200

                if (items.size > 1) {
                    val newFile = items.head.asInstanceOf[VisorFile].cached
                    val existingFile = items.last.asInstanceOf[VisorFile].cached

                    // The confirmation dialog must run on the Swing event thread. invokeAndWait
                    // blocks the copying thread until the user answers, so res holds that answer
                    // when it is returned.
                    edtInvokeAndWait {
                        res = VisorOverwriteConfirmationDialog.openFor(win, newFile, existingFile)
                    }
                }

                res
            }

            val errorAction = (e: Exception) => errorMessage(COPY, destFolder.fs, e)

            val doneAction = (failed: Boolean) => {
                // Unlocks the file manager and refreshes both panels so they show the copied
                // files.
                fileManager.locked = false

                onDone(failed)
            }

            VisorProgressMonitorDialog.spawn(win, "Copying...", 0,
                monitorAction, overwriteAction, errorAction, doneAction)
    }

    /** Confirmation message and tooltip. */
    private[dialogs] val (copyMsg, copyTip) = filesToCopy.size match {
        // With nothing selected, the Copy button is disabled and only Cancel can close the dialog.
        case 0 =>
            copyAct.setEnabled(false)

            "Nothing to copy. Select files and try again." ->
                "Nothing Was Selected To Copy."
        case 1 =>
            val f = filesToCopy.head
            val srcFull = f.fullName
            val destFull = destFolder.fullName

            val (srcShort, srcShortened) = escapeShortenPathTup(srcFull)
            val (destShort, destShortened) = escapeShortenPathTup(destFolder.fullName)

            // Line breaks are used when either path had to be shortened or the two full paths are
            // long together. For example, paths of 60 and 50 characters total 110, which is over
            // 100. The first element goes into the message and the second into the tooltip.
            val br = breaks(srcShortened || destShortened || srcFull.length + destFull.length > 100)

            "Are you sure you want to copy %s%s{%s:b}%sto {%s:b}?".format(folderOrFile(f.isDirectory), br._1, srcShort, br._1, destShort) ->
                "<html>%s <b>%s</b>%sWill Be Copied To <b>%s</b></html>".format(folderOrFile(f.isDirectory, true), srcFull, br._2, destFull)
        // Two or more items: only the count and the destination path are shown.
        case cnt =>
            val fullName = destFolder.fullName

            val (path, shortened) = escapeShortenPathTup(fullName)

            val br = breaks(shortened)

            "<html>Are you sure you want to copy <b>%d</b> items%sto <b>%s</b><html>?".format(cnt, br._1, path) ->
                "<html><b>%d</b> Items Will Be Copied%sTo <b>%s</b></html>".format(cnt, br._2, fullName)
    }


    /** MigLayout manager helper. */
    val mlh = VisorMigLayoutHelper[VisorFilesCopyDialog](this, "ins 10 10 10 10, wrap", "[fill,400]", "[fill,grow]10[]").

        add(new VisorDialogBanner("folder_add", "Copy", "Copy selected files"), "north").
        add(VisorStyledLabel(copyMsg, copyTip)).
        add(VisorMigLayoutHelper(new javax.swing.JPanel(), "ins 0", "[]10[]").
            add(VisorButton(copyAct)).
            add(VisorButton(closeAct)).container, "w pref!, center")

    // After UI components defined, setup default/escape buttons.
    setDefaultAction(copyAct)
    setEscAction(closeAct)
    setResizable(false)
}

/**
 * Companion object.
 */
object VisorFilesCopyDialog {
    /**
     * Opens visor copy dialog.
     *
     * @param fileManager File manager to use.
     * @param srcPnl Source panel containing files to copy.
     * @param destPnl Destination panel for files to copy.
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
        // The source and destination must be different panels.
        assert(srcPnl != destPnl)

        val _destFolder = destFolder.getOrElse(destPnl.currentFolder)

        assert(_destFolder.isDirectory)

        // The dialog's owner is the window that contains the source panel.
        new VisorFilesCopyDialog(fileManager, srcPnl.getSelectedFiles, _destFolder, srcPnl.win,
            (failed: Boolean) => {
                srcPnl.refresh(failed)
                destPnl.refresh(failed)
            }
        ).centerShow()
    }
}
