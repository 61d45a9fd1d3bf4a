package org.renvano.visor.gui.tabs.fsmanager.dialogs

import org.renvano.visor.fs.hadoop.{VisorGgfsFileSystem, VisorHadoopFileSystem}
import java.awt.event.ActionEvent
import java.awt.Window
import java.io.IOException
import javax.swing._
import org.apache.hadoop.security.AccessControlException
import org.renvano.visor.fs._
import org.renvano.visor.fs.VisorFileProtocol._
import org.renvano.visor.gui.tabs.fsmanager.VisorFsFolderPanel
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.VisorGuiUtils
import org.renvano.visor.gui.msgbox.VisorMessageBox._
import VisorGuiUtils._
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper

/**
 * File rename dialog.
 */
class VisorFileRenameDialog(
        srcPnl: VisorFsFolderPanel,
        otherPnl: VisorFsFolderPanel,
        win: Window)
    extends VisorDialog(win) {
    private[this] val filesToRename = srcPnl.getSelectedFiles.map(_.file)

    private[this] val oldName = filesToRename.map(_.name).headOption.getOrElse("")

    closeAct.setName("Cancel")
    closeAct.setTooltip(xmlElementToString(
        <html>
            <b>Closes</b> File Rename Dialog</html>
    ))

    private[this] val renameAct = VisorAction(
        name = "Rename",
        icon = "folder_edit",
        tooltip = xmlElementToString(
            <html>
                <b>Rename</b> Selected File</html>),
        enabled = filesToRename.size == 1,
        f = (e: ActionEvent) => {
            rename()
        }
    )

    private[this] val newNameTf = VisorValueTextField("New name:", xmlElementToString(
        <html>Enter <b>New Name</b>
        </html>
    ), text = oldName)

    newNameTf.getDocument.addDocumentListener(new VisorActionValidateDocumentListener(renameAct))

    val busyIcon = VisorOverlayBusyIcon(
        VisorMigLayoutHelper(new JPanel(), "ins 0, wrap", "[fill,400!]")
            .add(newNameTf.nameLabel)
            .add(newNameTf)
            .container
    )

    VisorMigLayoutHelper(this, "ins 10, wrap", "[fill,400!]")
        .add(new VisorDialogBanner("folder_edit", "Rename", "Rename selected file"), "north")
        .addIf(filesToRename.size < 1, VisorStyledLabel("Nothing to rename. Select file and try again."))
        .addIf(filesToRename.size == 1, busyIcon.layered)
        .addIf(filesToRename.size > 1, VisorStyledLabel("It is impossible to rename multiple items. Select one and try again."))
        .add(
            VisorMigLayoutHelper(new JPanel(), "ins 0", "[]15[]")
                .add(VisorButton(renameAct))
                .add(VisorButton(closeAct))
                .container,
            "gaptop 10, spanx, w pref!, center"
        )

    setDefaultAction(renameAct)
    setEscAction(closeAct)

    setResizable(false)

    /** File that has been renamed. */
    @volatile private var renamedFile: VisorFile = null

    /**
     * Rename file.
     */
    private[this] def rename() {
        val newName = newNameTf.getText

        if (newName.isEmpty)
            wtf(this, "Please, enter file name and try again.")
        else if (oldName == newName)
            wtf(this,
                <span>
                    <b>New name should not be same as old name.</b><br/>
                    Please, enter different name and try again.</span>
            )
        else {
            spawn {
                eventQueue {
                    busyIcon.setBusy(true)
                    renameAct.setEnabled(false)
                }

                val file = filesToRename.head

                def failed(e: Exception) {
                    edtInvokeAndWait {
                        if (isVisible)
                            omg(
                                this,
                                VisorFileUtils.errorMessage(
                                    VisorFileOperation.RENAME,
                                    srcPnl.currentFs,
                                    e
                                ),
                                e
                            )
                    }
                }

                try {
                    if (file.rename(newName)) {
                        renamedFile = file.parent.get.child(newName)

                        eventQueue(close(0))
                    }
                    else {
                        edtInvokeAndWait {
                            if (isVisible) {
                                val fileName = shorten(file.path)

                                omg(
                                    this,
                                    VisorFileUtils.errorMessage(
                                        VisorFileOperation.RENAME,
                                        srcPnl.currentFs,
                                        new IOException(folderOrFile(file.isDirectory, true) + " " + fileName +
                                            (if (fileName.size > 50) "\r" else " ") +
                                            "may be locked by another process or permission denied."))
                                )

                                close(2)
                            }
                        }
                    }
                }
                catch {
                    case e: AccessControlException =>
                        failed(e)

                    case e: IOException =>
                        val fs = srcPnl.currentFs

                        fs.protocol match {
                            case HDFS =>
                                VisorHadoopFileSystem.disconnect(fs.asInstanceOf[VisorHadoopFileSystem])

                            case GGFS =>
                                VisorGgfsFileSystem.disconnect(fs.asInstanceOf[VisorGgfsFileSystem])

                            case _ => // No-op.
                        }

                        failed(e)

                    case e: Exception =>
                        failed(e)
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

/** Singleton window opener. */
object VisorFileRenameDialog {
    /**
     * Opens file rename dialog for file currently selected in `srcPnl`.
     *
     * @param srcPnl First panel.
     * @param otherPnl Second panel.
     */
    def openFor(srcPnl: VisorFsFolderPanel, otherPnl: VisorFsFolderPanel) {
        assert(srcPnl != null)

        if (!srcPnl.mdl.lock())
            return

        val dlg = new VisorFileRenameDialog(srcPnl, otherPnl, srcPnl.win)

        try
            dlg.centerShow()
        finally
            srcPnl.mdl.unlock()

        if (dlg.status == JOptionPane.OK_OPTION) {
            if (srcPnl.currentFs == otherPnl.currentFs)
                otherPnl.refresh()

            srcPnl.setCurrentFolder(srcPnl.currentFolder, Seq(dlg.renamedFile))
        }
    }
}
