package org.renvano.visor.gui.dialogs.connect

import org.apache.ignite.internal.util.IgniteUtils
import org.apache.ignite.internal.util.IgniteUtils._
import org.renvano.visor.fs.local.VisorLocalFileSystem
import org.renvano.visor.fs.VisorFileOperation._
import org.renvano.visor.fs._
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.msgbox.VisorMessageBox
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.common.syntax.{VisorSyntaxTextAreaPanel, VisorSyntaxTextArea}

import java.awt.event._
import java.io.{File, FileWriter}
import java.nio.file.NoSuchFileException
import javax.swing.JFileChooser
import javax.swing.event.DocumentEvent

import org.renvano.visor.gui.{VisorGuiManager, VisorGuiUtils}

import scala.io.Source

/**
 * Configuration editor dialog window.
 *
 * @param srcFilePath Configuration file path.
 */
class VisorConfigurationEditorDialog(srcFilePath: String) extends VisorDialog(VisorGuiManager.frame) {
    private[this] val file = resolveIgnitePath(srcFilePath)

    private[this] var savedTo: Option[String] = None
    private[this] var changed = false

    private[this] val editor = VisorSyntaxTextArea.newXmlSyntaxTextArea()

    editor.setCodeFoldingEnabled(true)

    private[this] val busyIcon = VisorOverlayBusyIcon(new VisorSyntaxTextAreaPanel(editor))

    private[this] val saveAct = VisorAction("Save", <html><b>Save</b> Changes</html>, "floppy_disk",
        VisorGuiUtils.getKeyStroke(KeyEvent.VK_S, VisorGuiUtils.CMD_CTRL_DOWN_MASK),
        enabled = false, act = (e: ActionEvent) => save(file))

    private[this] val saveAsAct = VisorAction("Save As...",
        <html><b>Save</b> Configuration With A Different File Name</html>, "save_as",
        VisorGuiUtils.getKeyStroke(KeyEvent.VK_S, VisorGuiUtils.CMD_CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK),
        enabled = false, act = (e: ActionEvent) => saveAs())

    private[this] val banner = new VisorDialogBanner("code_colored",
        "Config Editor", VisorGuiUtils.shorten(srcFilePath))

    VisorMigLayoutHelper(this, "ins 10, wrap", "[fill, grow]", "[grow]5[]").
        add(banner, "north").
        add(busyIcon.layered, "push, grow").
        add(VisorMigLayoutHelper("ins 0", "").
            addButton(saveAct).
            addButton(saveAsAct).
            addButton(closeAct).container, "growx 0, center")

    /**
     * The path where the config file was eventually saved to.
     */
    def filePath(): String = savedTo.getOrElse(srcFilePath)

    override def close() {
        if (changed) {
            if (VisorMessageBox.confirm(this, "Configuration Was Changed",
                <html>Are you sure you want to close dialog without saving changes?</html>)) {
                changed = false

                cancel()
            }
            else
                editor.requestFocusInWindow()
        }
        else
            super.close()
    }

    notResizable(1295, 700)

    // Load file in background.
    VisorGuiUtils.spawn("loadCfgFile", {
        VisorGuiUtils.edtInvokeAndWait { busyIcon.setBusy(true) }

        try {
            if (file == null)
                VisorGuiUtils.eventQueue {
                    val e = new NoSuchFileException(srcFilePath)

                    VisorMessageBox.omg(this, VisorFileUtils.errorMessage(READ, VisorLocalFileSystem.homeFS, e,
                        VisorGuiUtils.shorten(srcFilePath)), e)

                    super.close()
                }
            else {
                val src = Source.fromFile(file)

                val text = try src.getLines().mkString(IgniteUtils.nl) finally src.close()

                VisorGuiUtils.eventQueue {
                    editor.setText(text)
                    editor.setCaretPosition(0)

                    editor.getDocument.addDocumentListener(new VisorDocumentListener {
                        override def check(e: DocumentEvent) {
                            if (!changed) {
                                saveAct.setEnabled(true)

                                changed = true
                            }
                        }
                    })

                    saveAsAct.setEnabled(true)
                }
            }
        }
        catch {
            case e: Exception =>
                VisorGuiUtils.eventQueue {
                    VisorMessageBox.omg(this, VisorFileUtils.errorMessage(READ, new VisorLocalFileSystem(file), e,
                        VisorGuiUtils.shorten(srcFilePath)), e)

                    close()
                }
        }
        finally {
            VisorGuiUtils.edtInvokeAndWait { busyIcon.setBusy(false) }
        }
    })

    /**
     * Pop up choose file dialog and save configuration editor content to file with specified path.
     */
    private[this] def saveAs() {
        val fc = new VisorFileChooserDialog("Choose File To Save Config", JFileChooser.SAVE_DIALOG,
            Some(file.getParentFile), VisorFileChooserDialog.XML_FILES_FILTER, confirmTitle = Some("Save Config"))

        fc.setSelectedFile(file)

        if (fc.showDialog(this, "Save") == JFileChooser.APPROVE_OPTION)
            save(fc.getSelectedFile)
    }

    /**
     * Save configuration editor content to file with specified path.
     *
     * @param destFile Configuration file.
     */
    private[this] def save(destFile: File) {
        saveAct.setEnabled(false)
        saveAsAct.setEnabled(false)

        changed = false

        val text = editor.getText

        busyIcon.setBusy(true)

        VisorGuiUtils.spawn("saveCfgFile", {
            var fw: FileWriter = null

            try {
                fw = new FileWriter(destFile)

                fw.write(text)

                fw.close()

                savedTo = Some(destFile.getPath)

                VisorGuiUtils.eventQueue {
                    banner.updateLine2(VisorGuiUtils.ggPathRelative(savedTo.get))
                }
            }
            catch {
                case e: Exception =>
                    VisorGuiUtils.eventQueue {
                        VisorMessageBox.omg(this, VisorFileUtils.errorMessage(WRITE, new VisorLocalFileSystem(file), e,
                            VisorGuiUtils.shorten(srcFilePath)), e)

                        changed = true

                        saveAct.setEnabled(changed)
                        saveAsAct.setEnabled(true)
                    }
            }
            finally {
                closeQuiet(fw)

                VisorGuiUtils.edtInvokeAndWait {
                    busyIcon.setBusy(false)
                    saveAsAct.setEnabled(true)
                }
            }
        })
    }
}
