package org.renvano.visor.gui.tabs.fsmanager.dialogs

import org.renvano.visor.fs.VisorFileOperation._
import org.renvano.visor.fs.VisorFileProtocol._
import org.renvano.visor.fs.hadoop._
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.fs.{VisorFileUtils, VisorFile}
import java.awt.Window
import javax.swing._
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.msgbox.VisorMessageBox
import java.io.IOException
import org.renvano.visor.gui.tabs.fsmanager.VisorFsFolderPanel
import org.apache.hadoop.security.AccessControlException
import java.awt.event.ActionEvent

/**
 * "New Folder" dialog.
 */
class VisorFileNewFolderDialog(
    srcPnl: VisorFsFolderPanel,
    otherPnl: VisorFsFolderPanel,
    win: Window) extends VisorDialog(win) {
    closeAct.setName("Cancel")
    closeAct.setTooltip(<html><b>Closes</b> New Folder Dialog</html>)

    /** Create new folder action. */
    private val createNewFolderAct = VisorAction(name = "Create", icon = "folder_new",
        tooltip = <html><b>Creates</b> New Folder</html>, initialEnabled = false,
        body = (e: ActionEvent) => createNewFolder())

    /** New folder name text field. */
    private val newFolderTf = VisorValueTextField("New Folder Name:",
        "<html>Enter <b>New Folder</b> Name</html>")

    val busyIcon = {
        // Add field verifiers.
        newFolderTf.getDocument.addDocumentListener(new VisorActionValidateDocumentListener(createNewFolderAct))

        VisorOverlayBusyIcon(
            VisorMigLayoutHelper(new JPanel(), "ins 0, wrap", "[fill,400!]").
                add(newFolderTf.nameLabel).
                add(newFolderTf).
                container)
    }

    // Dialog layout: banner, name field and buttons row.
    VisorMigLayoutHelper(this, "ins 10, wrap", "[]", "[]10[]").
        add(new VisorDialogBanner("folder_new", "New folder", "Create a directory in current folder"), "north").
        add(busyIcon.layered).
        add(VisorMigLayoutHelper(new JPanel(), "ins 0", "[]15[]").
            add(VisorButton(createNewFolderAct)).
            add(VisorButton(closeAct)).
            container, "spanx, w pref!, center")

    setDefaultAction(createNewFolderAct)
    setEscAction(closeAct)
    setResizable(false)

    /** New folder info. */
    @volatile private var newFolder: VisorFile = null

    /**
     * Creates new folder.
     */
    private def createNewFolder() {
        val newFolderName = newFolderTf.getText

        if (newFolderName.isEmpty)
            VisorMessageBox.wtf(this, "Please, enter folder name and try again.")
        else {
            spawn(() => {
                eventQueue {
                    busyIcon.setBusy(true)

                    createNewFolderAct.setEnabled(false)
                }

                def failed(e: Exception) {
                    edtInvokeAndWait {
                        if (isVisible)
                            VisorMessageBox.omg(this,
                                VisorFileUtils.errorMessage(CREATE, srcPnl.currentFs, e), e)
                    }
                }

                try {
                    newFolder = srcPnl.currentFolder.child(newFolderName)

                    if (newFolder.exists)
                        edtInvokeAndWait {
                            if (isVisible)
                                VisorMessageBox.wtf(this,
                                    <span><b>{if (newFolder.isDirectory) "Folder" else "File"}
                                    {newFolderName} already exists.</b><br/>
                                    Please, enter new folder name and try again.</span>)
                        }
                    else if (newFolder.mkdirs())
                        eventQueue {
                            close(0)
                        }
                    else
                        edtInvokeAndWait {
                            if (isVisible) {
                                VisorMessageBox.omg(this,
                                    VisorFileUtils.errorMessage(CREATE, srcPnl.currentFs,
                                        new IOException("Permission denied.")))

                                close(2)
                            }
                        }
                }
                catch {
                    case ace: AccessControlException => failed(ace)
                    case ioe: IOException =>
                        val fs = srcPnl.currentFs

                        fs.protocol match {
                            case HDFS => VisorHadoopFileSystem.disconnect(fs.asInstanceOf[VisorHadoopFileSystem])
                            case GGFS => VisorGgfsFileSystem.disconnect(fs.asInstanceOf[VisorGgfsFileSystem])
                            case _ => // No-op.
                        }

                        failed(ioe)

                    case e: Exception => failed(e)
                }
                finally {
                    eventQueue {
                        busyIcon.setBusy(false)

                        createNewFolderAct.setEnabled(true)
                    }
                }
            })
        }
    }
}

/**
 * Companion object for new folder dialog.
 */
object VisorFileNewFolderDialog {
    /**
     * Shows New Folder modal dialog.
     *
     * @param srcPnl Source file panel.
     * @param otherPnl Other file panel.
     */
    def openFor(srcPnl: VisorFsFolderPanel, otherPnl: VisorFsFolderPanel) {
        assert(srcPnl != null)

        if (srcPnl.mdl.lock()) {
            val dlg = new VisorFileNewFolderDialog(srcPnl, otherPnl, srcPnl.win)

            try {
                dlg.centerShow()
            }
            finally {
                srcPnl.mdl.unlock()
            }

            if (dlg.status == 0) {
                if (srcPnl.currentFs == otherPnl.currentFs)
                    otherPnl.refresh()

                srcPnl.setCurrentFolder(srcPnl.currentFolder.file, Seq(dlg.newFolder))
            }
        }
    }
}
