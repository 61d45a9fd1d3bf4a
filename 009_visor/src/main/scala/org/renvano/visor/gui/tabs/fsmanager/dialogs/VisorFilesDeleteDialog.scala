/*
 * Asks the user to confirm deleting the files selected in one folder panel, then deletes them
 * under a progress monitor. The selection is captured once when the dialog is built, and its size
 * decides the message, the tooltip and whether Delete is enabled. Deletion locks the file manager
 * while it runs; the final callback unlocks it and refreshes the affected panels. The companion
 * opens the dialog centered over the source panel's window.
 */
package org.renvano.visor.gui.tabs.fsmanager.dialogs

import java.awt.Window
import java.awt.event.ActionEvent
import java.io.IOException
import javax.swing.JPanel

import org.renvano.visor.common.VisorProgressMonitorDialog
import org.renvano.visor.fs._
import org.renvano.visor.fs.VisorFileUtils._
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common.{VisorAction, VisorButton, VisorDialog, VisorDialogBanner, VisorStyledLabel}
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.tabs.fsmanager.VisorFsFolderPanel

/**
 * Files delete dialog.
 */
class VisorFilesDeleteDialog(
    fileManager: VisorFileManager,
    srcPnl: VisorFsFolderPanel,
    otherPnl: VisorFsFolderPanel,
    win: Window) extends VisorDialog(win) {
    /**
     * The selection is read once at construction, so later changes in the panel do not change what
     * gets deleted.
     */
    private val filesToDelete = srcPnl.getSelectedFiles.map(_.file)

    closeAct.setName("Cancel")
    closeAct.setTooltip("<html><b>Closes</b> Files Delete Dialog</html>")

    private val deleteAct = VisorAction(name = "Delete",
        tooltip = "<html><b>Delete</b> Selected Files</html>",
        icon = "folder_delete",
        body = (e: ActionEvent) => {
            close()

            // The step total is the file count plus one, because one step is spent right away and
            // one more per deleted file; three files give four steps.
            VisorProgressMonitorDialog.spawn(
                win,
                "Deleting...",
                filesToDelete.size + 1,
                mon => {
                    assert(mon != null)

                    // The file manager stays locked until the final callback below clears it.
                    fileManager.locked = true

                    mon.onStep(1)

                    val monOpt = Some(mon)

                    // Stops deleting as soon as the user cancels.
                    for (file <- filesToDelete.iterator if !mon.isCanceled) {
                        // A false result aborts the run with an IOException, which the error
                        // callback reports as a delete failure for the source file system.
                        val n = file.delete(recursive = true, monOpt)

                        if (n)
                            mon.onStep(1)
                        else {
                            val fileName = shortenPath(file.path)._1

                            // Names longer than 50 characters get a line break before the reason
                            // text.
                            throw new IOException(folderOrFile(file.isDirectory, isUpperCase = true) + " <b>" + fileName + "</b>" +
                                (if (fileName.size > 50) "<br>" else " ") + "may be locked by another process or permission denied.")
                        }
                    }
                },
                (items: Seq[AnyRef]) => 0,
                (e: Exception) => errorMessage(VisorFileOperation.DELETE, srcPnl.currentFs, e),
                () => {
                    fileManager.locked = false

                    srcPnl.refresh()

                    // The other panel is refreshed only when it shows the same file system, since
                    // only then could its listing have changed.
                    if (srcPnl.currentFs == otherPnl.currentFs)
                        otherPnl.refresh()
                }
            )
        }
    )

    /**
     * With zero files, Delete is disabled and only an explanatory message is shown.
     */
    private val (deleteMsg, deleteTip) = filesToDelete.size match {
        case 0 =>
            deleteAct.setEnabled(false)

            "Nothing to delete. Select files and try again." ->
                "Nothing Was Selected For Deletion."

        case 1 =>
            val file = filesToDelete.head

            val fullPath = file.fullName

            val (shortPath, shortened) = escapeShortenPath(fullPath)

            val br = breaks(shortened)

            "Are you sure you want to delete %s%s{%s:b}?".format(folderOrFile(file.isDirectory), br._1, shortPath) ->
                "<html>%s <b>%s</b>%sWill Be Deleted</html>".format(folderOrFile(file.isDirectory, true), fullPath, br._2)

        // For three files this yields "delete selected {3:b} items" with a tooltip naming the
        // count.
        case n =>
            "Are you sure you want to delete selected {%d:b} items?".format(n) ->
                "<html><b>%d</b> Items Will Be Deleted</html>".format(n)
    }

    // Each newline-separated line of the message becomes its own styled label, and all of them
    // share the same tooltip.
    VisorMigLayoutHelper(this, "ins 10, gap 0, wrap", "[fill,500]").
        add(new VisorDialogBanner("folder_delete", "Delete", "Delete selected files"), "north").
        addAll(deleteMsg.split('\n').map(VisorStyledLabel(_, deleteTip)), "gapbottom 5").

        addIf(srcPnl.currentFs.protocol == VisorFileProtocol.GGFS,
            VisorStyledLabel.agenda(
                "NOTE: delete for GGFS will be performed asynchronously - metrics may not change right away."),
            "gapbottom 5").

        add(VisorMigLayoutHelper(new JPanel, "ins 0", "[]15[]").
            add(VisorButton(deleteAct)).
            add(VisorButton(closeAct)).
            container,
            "gaptop 5, w pref!, center")

    // Delete is the default action and Close is bound to Escape.
    setDefaultAction(deleteAct)
    setEscAction(closeAct)
    setResizable(false)
}

object VisorFilesDeleteDialog {
    /**
     * The dialog uses the source panel's window as its parent.
     */
    def openFor(fileManager: VisorFileManager, srcPnl: VisorFsFolderPanel, otherPnl: VisorFsFolderPanel) {
        assert(srcPnl != null)

        new VisorFilesDeleteDialog(fileManager, srcPnl, otherPnl, srcPnl.win).centerShow()
    }
}
