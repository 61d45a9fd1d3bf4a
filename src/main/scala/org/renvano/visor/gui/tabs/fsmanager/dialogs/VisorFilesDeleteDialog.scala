/*
 * Asks the user to confirm deleting the files selected in a folder panel and, once confirmed,
 * deletes them one at a time under a progress monitor dialog. The selection is read once, when the
 * dialog is built, and its size picks the confirmation text and whether Delete is enabled. The
 * delete action closes this dialog, locks the file manager and runs the deletions. The monitor's
 * failure handler reports errors, and its finally handler unlocks the manager and refreshes the
 * source panel. The companion's openFor builds the dialog and shows it centered.
 */
package org.renvano.visor.gui.tabs.fsmanager.dialogs

import java.awt.Window
import org.renvano.visor.common.VisorProgressMonitorDialog
import org.renvano.visor.fs._
import org.renvano.visor.fs.VisorFileOperation._
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.tabs.fsmanager.VisorFsFolderPanel
import org.renvano.visor.gui.VisorGuiUtils
import java.io.IOException

/**
 * Files delete dialog.
 */
class VisorFilesDeleteDialog(
    fileManager: VisorFileManager,
    srcPnl: VisorFsFolderPanel,
    otherPnl: VisorFsFolderPanel,
    win: Window) extends VisorDialog(win) {
    // Files to delete.
    private[this] val filesToDelete = srcPnl.getSelectedFiles.map(_.file)

    // The inherited close action serves as Cancel and is also bound to Escape below.
    closeAct.setName("Cancel")
    closeAct.setTooltip("<html><b>Closes</b> Files Delete Dialog</html>")

    // Delete action.
    private[this] val deleteAct = VisorAction(
        name = "Delete",
        icon = "folder_delete",
        tooltip = "<html><b>Delete</b> Selected Files</html>",
        body = (e: java.awt.event.ActionEvent) => {
            // The confirmation dialog is closed before the monitor is spawned, so it does not stay
            // open during deletion.
            close()

            // The range is one more than the file count because the monitor is stepped once up
            // front. With 3 files the maximum is 4, reached by the initial step plus three
            // successful deletes.
            VisorProgressMonitorDialog.spawn(
                win,
                "Deleting...",
                filesToDelete.size + 1,
                // Do delete.
                mon => {
                    assert(mon != null)

                    // Lock actions.
                    fileManager.locked = true

                    // We count starting from 1 when we increment ones.
                    mon.onStep(1)

                    val monOpt = Some(mon)

                    val it = filesToDelete.iterator

                    var ok = true

                    // The loop stops at the first cancel it sees. Files deleted before that stay
                    // deleted, and the rest are skipped.
                    while (ok && it.hasNext) {
                        val file = it.next()

                        if (mon.isCanceled) {
                            ok = false
                        }
                        else {
                            if (ok) {
                                // Deletion is recursive, so a directory goes with its contents,
                                // and the monitor is passed in so the nested work can report to
                                // it.
                                if (file.delete(
                                    recursive = true,
                                    mon = monOpt)) {
                                    // Update progress bar.
                                    mon.onStep(1)
                                }
                                else {
                                    val fileName = VisorGuiUtils.shorten(file.path)

                                    // Throwing ends the loop and passes the error to the failure
                                    // handler. A shortened name longer than 50 characters gets a
                                    // line break before the explanation.
                                    throw new IOException(
                                        VisorGuiUtils.folderOrFile(file.isDirectory, true) +
                                        " <b>" + fileName + "</b>" +
                                            (if (fileName.size > 50) "<br>" else " ") +
                                        "may be locked by another process or permission denied.")
                                }
                            }
                        }
                    }
                },
                _ => 0,
                // OnFailure.
                e => {
                    // Check that source is reachable.
                    VisorFileUtils.checkAvailable(srcPnl.currentFs)

                    // The error is reported only after the source file system has been checked for
                    // availability.
                    VisorFileUtils.errorMessage(DELETE, srcPnl.currentFs, e)
                },
                // OnFinally.
                failed => {
                    // Unlock actions.
                    fileManager.locked = false

                    // Refresh source panel.
                    srcPnl.refresh(failed)
                }
            )
        }
    )

    /**
     * The selection size chooses both the message lines and the tooltip shared by their labels.
     */
    private[dialogs] val (deleteMsg, deleteTip) = filesToDelete.size match {
        // With nothing selected, the Delete action is disabled, so only Cancel is useful.
        case 0 => {
            // Disable delete action.
            deleteAct.setEnabled(false)

            "Nothing to delete. Select files and try again." -> "Nothing Was Selected For Deletion."
        }
        case 1 => {
            val file = filesToDelete.head

            val fullPath = file.fullName
            // The flag says whether the path was cut. breaks turns it into a pair of separators:
            // the first goes into the message and the second into the tooltip.
            val (shortPath, shortened) = VisorGuiUtils.escapeShortenPathTup(fullPath)

            val br = VisorGuiUtils.breaks(shortened)

            "Are you sure you want to delete %s%s{%s:b}?".format(VisorGuiUtils.folderOrFile(file.isDirectory),
                br._1, shortPath) ->
                "<html>%s <b>%s</b>%sWill Be Deleted</html>".format(
                    VisorGuiUtils.folderOrFile(file.isDirectory, true), fullPath, br._2)
        }
        // Two or more files are described only by their count, not by name.
        case n =>
            "Are you sure you want to delete selected {%d:b} items?".format(n) ->
                "<html><b>%d</b> Items Will Be Deleted</html>".format(n)
    }

    // Dialog layout.
    VisorMigLayoutHelper(this, "ins 10, gap 0, wrap", "[fill,500]").
        // Dialog banner.
        add(
            new VisorDialogBanner(
                "folder_delete",
                "Delete",
                "Delete selected files"
            ),
            "north"
        ).
        // Message.
        addAll(deleteMsg.split('\n').map(VisorStyledLabel(_, deleteTip)), "gapbottom 5").
        // Print GGFS delete note only for GGFS.
        addIf(
            srcPnl.currentFs.protocol == VisorFileProtocol.GGFS,
            VisorStyledLabel.agenda("NOTE: delete for GGFS will be performed asynchronously - metrics may not change right away."),
            "gapbottom 5"
        ).
        // Buttons.
        add(
            VisorMigLayoutHelper(new javax.swing.JPanel(), "ins 0", "[]15[]")
                .add(VisorButton(deleteAct))
                .add(VisorButton(closeAct))
                .container,
            "gaptop 5, w pref!, center"
        )

    // Delete is made the default action, while Escape maps to Cancel.
    setDefaultAction(deleteAct)

    setEscAction(closeAct)

    setResizable(false)
}

/**
 * Companion object that opens the dialog.
 */
object VisorFilesDeleteDialog {
    def openFor(
        fileManager: VisorFileManager,
        srcPnl: VisorFsFolderPanel,
        otherPnl: VisorFsFolderPanel)  {
        // The source panel also supplies the parent window, so it must be non-null.
        assert(srcPnl != null)

        new VisorFilesDeleteDialog(fileManager, srcPnl, otherPnl, srcPnl.win).centerShow()
    }
}
