package org.renvano.visor.gui.dialogs.connect

import java.io.{File, FileWriter}
import java.nio.file.NoSuchFileException
import javax.swing.{JDialog, JFileChooser, JPanel, WindowConstants}
import javax.swing.event.DocumentEvent

import org.fife.ui.rtextarea.RTextScrollPane
import org.renvano.grid.util.GridUtils
import org.renvano.visor.fs.VisorFileOperation._
import org.renvano.visor.fs.VisorFileUtils.errorMessage
import org.renvano.visor.fs.local.VisorLocalFileSystem
import org.renvano.visor.gui._
import org.renvano.visor.gui.VisorGuiUtils.xmlElementToString
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.common.syntax._
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.msgbox.VisorMessageBox

import scala.io.Source

/**
  * Visor configuration editor dialog.
  *
  * @param srcFilePath Source file path.
  */
class VisorConfigEditorDialog(srcFilePath: String) extends VisorDialog(VisorGuiManager.frame) {
    /** Resolve source file. */
    private[this] val file = GridUtils.resolveRenvaNoPath(srcFilePath)

    /** May contain path where config was saved. */
    private[this] var savedTo: Option[String] = None

    /**
      * @return Configuration file path.
      */
    def filePath(): String = savedTo.getOrElse(srcFilePath)

    /** Is configuration file changed. */
    private[this] var changed = false

    /** Editor. */
    private[this] val editor = VisorXmlConfigSyntaxTextArea()

    editor.setCodeFoldingEnabled(true)

    /** Editor wrapper with busy overlay. */
    private[this] val busyIcon = VisorOverlayBusyIcon(new RTextScrollPane(editor), 0, 0)

    /** Action to save and close dialog. */
    private[this] val saveAct = VisorAction("Save",
        <html><b>Save</b> Changes And Close Dialog</html>, "floppy_disk",
        initialEnabled = false, body = _ => save(file))

    /** Action to save config as. */
    private[this] val saveAsAct = VisorAction("Save As...",
        <html><b>Save</b> Configuration With A Different File Name</html>, "save_as",
        initialEnabled = false, body = _ => saveAs())

    // Layout.
    VisorMigLayoutHelper(this, "ins 10, wrap", "[fill, grow]", "[grow]5[]")
        .add(new VisorDialogBanner("code_colored", "Config Editor", VisorGuiUtils.shorten(srcFilePath)), "north")
        .add(busyIcon.layered, "push, grow")
        .add(VisorMigLayoutHelper(new JPanel(), "ins 0", "")
            .add(VisorButton(saveAct))
            .add(VisorButton(saveAsAct))
            .add(VisorButton(closeAct))
            .container, "growx 0, center")

    // Fixed dialog size.
    notResizable(1295, 700)

    // Load configuration file.
    VisorGuiUtils.spawn {
        VisorGuiUtils.edtInvokeAndWait {
            busyIcon.setBusy(true)
        }

        try
            if (file != null) {
                val src = Source.fromFile(file)

                val text = try src.getLines().mkString(GridUtils.nl) finally src.close()

                VisorGuiUtils.perceptualDelay()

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
            else {
                VisorGuiUtils.eventQueue {
                    val e = new NoSuchFileException(srcFilePath)

                    VisorMessageBox.omg(VisorConfigEditorDialog.this,
                        errorMessage(READ, VisorLocalFileSystem.homeFS, e, VisorGuiUtils.shorten(srcFilePath)), e)

                    super.close()
                }
            }
        catch {
            case e: Exception =>
                VisorGuiUtils.eventQueue {
                    VisorMessageBox.omg(VisorConfigEditorDialog.this,
                        errorMessage(READ, new VisorLocalFileSystem(file), e, VisorGuiUtils.shorten(srcFilePath)), e)

                    close()
                }
        }
        finally
            VisorGuiUtils.edtInvokeAndWait {
                busyIcon.setBusy(false)
            }
    }

    /**
      * Save config to a file chosen by user.
      */
    private[this] def saveAs() {
        val fc = VisorGuiUtils.fileChooser("Choose File To Save Config",
            JFileChooser.SAVE_DIALOG, filter = VisorGuiUtils.XML_FILES_FILTER)

        fc.setCurrentDirectory(file.getParentFile)
        fc.setSelectedFile(file)

        // Show save file dialog.
        if (fc.showDialog(VisorConfigEditorDialog.this, "Save") == JFileChooser.APPROVE_OPTION) {
            val toFile = fc.getSelectedFile

            // Ask confirmation on overwrite existing file.
            if (!toFile.exists
                || toFile.getAbsolutePath.compareToIgnoreCase(file.getAbsolutePath) == 0
                || VisorMessageBox.confirm(VisorConfigEditorDialog.this, "Save config",
                    <html>Are you sure you want to overwrite existing file <b>{VisorGuiUtils.shorten(toFile.getAbsolutePath)}</b></html>
                )) {
                save(fc.getSelectedFile)
            }
        }
    }

    /**
      * Save file.
      *
      * @param destFile File to save.
      */
    private[this] def save(destFile: File) {
        saveAct.setEnabled(false)

        saveAsAct.setEnabled(false)

        changed = false

        val text = editor.getText

        busyIcon.setBusy(true)

        VisorGuiUtils.spawn {
            var fw: FileWriter = null

            try {
                fw = new FileWriter(destFile)

                fw.write(text)

                fw.close()

                savedTo = Some(destFile.getPath)

                VisorGuiUtils.perceptualDelay()

                VisorGuiUtils.edtInvokeAndWait {
                    close(0)
                }
            }
            catch {
                case e: Exception =>
                    VisorGuiUtils.eventQueue {
                        VisorMessageBox.omg(VisorConfigEditorDialog.this,
                            errorMessage(WRITE, new VisorLocalFileSystem(file), e, VisorGuiUtils.shorten(srcFilePath)), e)

                        changed = true

                        // Enable actions on failed save.
                        saveAct.setEnabled(changed)
                        saveAsAct.setEnabled(true)
                    }
            }
            finally {
                GridUtils.closeQuiet(fw)

                VisorGuiUtils.edtInvokeAndWait {
                    busyIcon.setBusy(false)
                }
            }
        }
    }

    override def close() {
        if (changed) {
            if (VisorMessageBox.confirm(VisorConfigEditorDialog.this, "Configuration was changed",
                <html>Are you sure you want to close dialog without saving changes?</html>
            )) {
                changed = false

                close(WindowConstants.DISPOSE_ON_CLOSE)
            }
            else
                editor.requestFocusInWindow()
        }
        else
            super.close()
    }
}
