package org.renvano.visor.gui.tabs.fsmanager.dialogs

import java.awt.Window
import java.awt.event._
import java.io._
import javax.swing._

import org.apache.hadoop.security._
import org.renvano.visor.fs.hadoop._
import org.renvano.visor.fs.{VisorFile, VisorFileProtocol, VisorFileOperation, VisorFileUtils}
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.miglayout._
import org.renvano.visor.gui.msgbox._
import org.renvano.visor.gui.tabs.fsmanager._

import org.renvano.visor.gui._

/**
 * ==Overview==
 * Visor GUI File Rename dialog.
 */
class VisorFileRenameDialog(
    srcPnl: VisorFsFolderPanel,
    otherPnl: VisorFsFolderPanel,
    win: Window) extends VisorDialog(win) {
    private[this] val filesToRename = srcPnl.getSelectedFiles.map(_.file)
    private[this] val oldName = filesToRename.map(_.name).headOption.getOrElse("")

    closeAct.setName("Cancel")
    closeAct.setTooltip(VisorGuiUtils.xmlElementToString(<html><b>Closes</b> File Rename Dialog</html>))

    private[this] val renameAct = VisorAction(
        name = "Rename",
        icon = "folder_edit",
        tooltip = VisorGuiUtils.xmlElementToString(<html><b>Rename</b> Selected File</html>),
        initialEnabled = filesToRename.size == 1,
        body = (e: ActionEvent) => rename())

    private[this] val newNameTf = VisorValueTextField("New name:",
        VisorGuiUtils.xmlElementToString(<html>Enter <b>New Name</b></html>), text = oldName)

    newNameTf.getDocument.addDocumentListener(new VisorActionValidateDocumentListener(renameAct))

    val busyIcon = VisorOverlayBusyIcon(
        VisorMigLayoutHelper(new JPanel(), "ins 0, wrap", "[fill,400!]").add(newNameTf.nameLabel).add(newNameTf).container)

    VisorMigLayoutHelper(this, "ins 10, wrap", "[fill,400!]")
        .add(new VisorDialogBanner("folder_edit", "Rename", "Rename selected file"), "north")
        .addIf(filesToRename.size < 1, VisorStyledLabel("Nothing to rename. Select file and try again."))
        .addIf(filesToRename.size == 1, busyIcon.layered)
        .addIf(filesToRename.size > 1, VisorStyledLabel("It is impossible to rename multiple items. Select one and try again."))
        .add(VisorMigLayoutHelper(new JPanel(), "ins 0", "[]15[]")
            .add(VisorButton(renameAct))
            .add(VisorButton(closeAct)).container,
            "gaptop 10, spanx, w pref!, center")

    setDefaultAction(renameAct)
    setEscAction(closeAct)

    setResizable(false)

    @volatile private var renamedFile: VisorFile = null

    /**
     * Renames file.
     */
    private[this] def rename() {
        val newName = newNameTf.getText

        if (newName.isEmpty)
            VisorMessageBox.wtf(VisorFileRenameDialog.this, "Please, enter file name and try again.")
        else if (oldName == newName)
            VisorMessageBox.wtf(VisorFileRenameDialog.this,
                <span>
                    <b>New name should not be same as old name.</b><br/>
                    Please, enter different name and try again.</span>)
        else {
            VisorGuiUtils.spawn(() => {
                VisorGuiUtils.eventQueue {
                    busyIcon.setBusy(true)
                    renameAct.setEnabled(false)
                }

                val file = filesToRename.head

                def failed(e: Exception) {
                    VisorGuiUtils.edtInvokeAndWait {
                        if (isVisible)
                            VisorMessageBox.omg(VisorFileRenameDialog.this,
                                VisorFileUtils.errorMessage(VisorFileOperation.RENAME, srcPnl.currentFs, e), e)
                    }
                }

                try {
                    if (file.rename(newName)) {
                        renamedFile = file.parent.get.child(newName)

                        VisorGuiUtils.eventQueue {
                            VisorFileRenameDialog.this.close(0)
                        }
                    }
                    else {
                        VisorGuiUtils.edtInvokeAndWait {
                            if (isVisible) {
                                val fileName = VisorGuiUtils.shortenPath(file.path)._1

                                VisorMessageBox.omg(
                                    VisorFileRenameDialog.this,
                                    VisorFileUtils.errorMessage(
                                        VisorFileOperation.RENAME,
                                        srcPnl.currentFs,
                                        new IOException(VisorGuiUtils.folderOrFile(file.isDirectory, isUpperCase = true) +
                                            " <b>" + fileName + "</b>" + (if (fileName.size > 50) "<br>" else " ") +
                                            "may be locked by another process or permission denied."))
                                )

                                close(2)
                            }
                        }
                    }
                }
                catch {
                    case e: AccessControlException => failed(e)

                    case e: IOException =>
                        val fs = srcPnl.currentFs

                        fs.protocol match {
                            case VisorFileProtocol.HDFS => VisorHadoopFileSystem.disconnect(fs.asInstanceOf[VisorHadoopFileSystem])
                            case VisorFileProtocol.GGFS => VisorGgfsFileSystem.disconnect(fs.asInstanceOf[VisorGgfsFileSystem])
                            case _ => // No-op.
                        }

                        failed(e)

                    case e: Exception => failed(e)
                }
                finally {
                    VisorGuiUtils.eventQueue {
                        busyIcon.setBusy(false)
                        renameAct.setEnabled(true)
                    }
                }
            })
        }
    }
}

/**
 * File rename dialog companion object.
 */
object VisorFileRenameDialog {
    /**
     * Opens rename dialog for files selected in source panel.
     *
     * @param srcPnl Panel with files to rename.
     * @param otherPnl Other panel to refresh if it shows the same file system.
     */
    def openFor(srcPnl: VisorFsFolderPanel, otherPnl: VisorFsFolderPanel) {
        assert(srcPnl != null)

        if (srcPnl.mdl.lock()) {
            val dlg = new VisorFileRenameDialog(srcPnl, otherPnl, srcPnl.win)

            val res = try {
                dlg.centerShow()
            }
            finally {
                srcPnl.mdl.unlock()
            }

            if (dlg.status == 0) {
                if (srcPnl.currentFs == otherPnl.currentFs)
                    otherPnl.refresh()

                srcPnl.setCurrentFolder(srcPnl.currentFolder, Seq(dlg.renamedFile))
            }
        }
    }
}
