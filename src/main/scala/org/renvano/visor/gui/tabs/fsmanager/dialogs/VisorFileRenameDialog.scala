package org.renvano.visor.gui.tabs.fsmanager.dialogs

import javax.swing._
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.tabs.fsmanager.VisorFsFolderPanel
import java.awt.Window
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.VisorGuiUtils
import VisorGuiUtils._
import org.renvano.visor.fs.{VisorFile, VisorFileCached, VisorFileOperation, VisorFileUtils}
import java.io.IOException
import org.renvano.visor.gui.msgbox.VisorMessageBox

/**
 * Visor rename dialog.
 */
object VisorFileRenameDialog {
    def openFor(srcPnl: VisorFsFolderPanel, otherPnl: VisorFsFolderPanel) {
        assert(srcPnl != null)

        if (srcPnl.mdl.lock()) {
            val dlg = new VisorFileRenameDialog(srcPnl, otherPnl, srcPnl.win)

            try
                dlg.centerShow()
            finally
                srcPnl.mdl.unlock()

            if (dlg.status == 0) {
                if (srcPnl.currentFs == otherPnl.currentFs)
                    otherPnl.refresh()

                srcPnl.setCurrentFolder(srcPnl.currentFolder.file, Seq(dlg.renamedFile))
            }
        }
    }
}

class VisorFileRenameDialog(srcPnl: VisorFsFolderPanel, otherPnl: VisorFsFolderPanel, win: Window)
    extends VisorDialog(win) {
    /** List of files to rename. */
    private[this] val filesToRename = srcPnl.getSelectedFiles

    /** Old file name. */
    private[this] val oldName = filesToRename.map(_.name).headOption.getOrElse("")

    /** File after successful rename. */
    @volatile private var renamedFile : VisorFile = null

    // Configure actions.
    closeAct.setName("Cancel")

    closeAct.setTooltip(<html><b>Closes</b> File Rename Dialog</html>)

    /** Rename action, enabled only for a single selected file. */
    private[this] val renameAct = VisorAction(
        "Rename",
        <html><b>Rename</b> Selected File</html>,
        "folder_edit",
        initialEnabled = filesToRename.size == 1,
        body = _ => rename())

    /** New name input field. */
    private[this] val newNameTf = VisorValueTextField(
        name = "New name:",
        tip = <html>Enter <b>New Name</b></html>,
        text = oldName
    )

    newNameTf.getDocument.addDocumentListener(new VisorActionValidateDocumentListener(renameAct))

    val busyIcon = VisorOverlayBusyIcon(
        VisorMigLayoutHelper(new JPanel(), "ins 0, wrap", "[fill,400!]")
            .add(newNameTf.nameLabel: JComponent)
            .add(newNameTf)
            .container)

    // Configure dialog layout.
    VisorMigLayoutHelper(this, "ins 10, wrap", "[fill,400!]")
        .add(new VisorDialogBanner(
            "folder_edit",
            "Rename",
            "Rename selected file"), "north")
        .addIf(filesToRename.size < 1, VisorStyledLabel("Nothing to rename. Select file and try again."))
        .addIf(filesToRename.size == 1, busyIcon.layered)
        .addIf(filesToRename.size > 1, VisorStyledLabel("It is impossible to rename multiple items. Select one and try again."))
        .add(VisorMigLayoutHelper(new JPanel(), "ins 0", "[]15[]")
            .add(VisorButton(renameAct))
            .add(VisorButton(closeAct))
            .container,
            "gaptop 10, spanx, w pref!, center")

    setDefaultAction(renameAct, focused = false)
    setEscAction(closeAct)
    setResizable(false)

    /**
     * Renames file asynchronously.
     */
    private[this] def rename() {
        val newName = newNameTf.getText

        if (newName.isEmpty)
            VisorMessageBox.wtf(this, "Please, enter file name and try again.")
        else if (oldName == newName)
            VisorMessageBox.wtf(this,
                <span><b>New name should not be same as old name.</b><br/>
                    Please, enter different name and try again.</span>)
        else {
            /** Renames file in asynchronous mode. */
            spawn {
                /**
                 * Notify user that renaming failed.
                 *
                 * @param err Error message.
                 * @param cached A file that failed rename operation.
                 */
                def renameFailed(err: String, cached: VisorFileCached) {
                    edtInvokeAndWait {
                        if (isVisible) {
                            val fileName = shorten(cached.path)

                            VisorMessageBox.omg(this,
                                VisorFileUtils.errorMessage(VisorFileOperation.RENAME, srcPnl.currentFs,
                                    new IOException(folderOrFile(cached.isDirectory, true) + " " + fileName +
                                        (
                                            if (fileName.size > 50) "\r" else " "
                                            ) + err)))

                            close(2)

                            srcPnl.refresh()
                        }
                    }
                }

                val file = filesToRename.head

                eventQueue {
                    busyIcon.setBusy(true)

                    renameAct.setEnabled(false)
                }

                try {
                    if (file.exists) {
                        if (file.rename(newName)) {
                            renamedFile = file.parent.get.child(newName)

                            eventQueue {
                                close(0)
                            }
                        }
                        else
                            renameFailed("may be locked by another process or permission denied.", file)
                    }
                    else
                        renameFailed("does not exists any more.", file)
                }
                catch {
                    case e: Exception =>
                        VisorFileUtils.checkAvailable(srcPnl.currentFs)

                        edtInvokeAndWait {
                            if (isVisible)
                                VisorMessageBox.omg(this,
                                    VisorFileUtils.errorMessage(VisorFileOperation.RENAME, srcPnl.currentFs, e), e)
                        }
                }
                finally {
                    eventQueue {
                        busyIcon.setBusy(false)

                        renameAct.setEnabled(true)
                    }
                }
            }
        }
    }
}
