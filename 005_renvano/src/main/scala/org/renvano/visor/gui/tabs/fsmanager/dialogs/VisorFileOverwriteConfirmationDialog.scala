package org.renvano.visor.gui.tabs.fsmanager.dialogs

import org.renvano.visor.fs._
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common.{VisorAction, VisorButton, VisorDialog, VisorStyledLabel, VisorValueLabel}
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper

import java.awt.event.WindowEvent
import java.awt.Window
import javax.swing.{JPanel, UIManager}

/**
 * Shows 'file overwrite' confirmation dialog.
 */
object VisorFileOverwriteConfirmationDialog {
    /** ID for 'Overwrite' option. */
    final val OVERWRITE_OPTION = 100

    /** ID for 'Overwrite all' option. */
    final val OVERWRITE_ALL_OPTION = 200

    /** ID for 'Skip' option. */
    final val SKIP_OPTION = 300

    /** ID for 'Skip all' option. */
    final val SKIP_ALL_OPTION = 400

    /**
     * Opens 'Overwrite' dialog.
     *
     * @param win Parent window.
     * @param newFile New file.
     * @param existingFile Existing file.
     * @return Status code.
     */
    def openFor(win: Window, newFile: VisorFileCached, existingFile: VisorFileCached): Int = {
        assert(newFile != null)
        assert(existingFile != null)

        new VisorFileOverwriteConfirmationDialog(win, newFile, existingFile).centerShow().status
    }
}

import VisorFileOverwriteConfirmationDialog._

/**
 * Asks whether an existing file should be overwritten by a new one.
 */
class VisorFileOverwriteConfirmationDialog(
    win: Window,
    newFile: VisorFileCached,
    existingFile: VisorFileCached) extends VisorDialog(win) {
    setTitle("Overwrite confirmation")

    closeAct.setName("Cancel")
    closeAct.setTooltip(xmlElementToString(<html><b>Cancel</b> File Copying</html>))

    private[this] val overwriteAct = VisorAction("Overwrite",
        xmlElementToString(<html><b>Overwrite</b> Existing File By New File</html>)) { _ =>
            close(OVERWRITE_OPTION)
        }

    private[this] val overwriteAllAct =
        VisorAction("Overwrite All",
            xmlElementToString(<html><b>Overwrite All</b> Existing Files Without Confirmation</html>)) { _ =>
                close(OVERWRITE_ALL_OPTION)
            }

    private[this] val skipAct =
        VisorAction("Skip", xmlElementToString(<html><b>Skip</b> Existing File</html>)) { _ =>
            close(SKIP_OPTION)
        }

    private[this] val skipAllAct =
        VisorAction("Skip All",
            xmlElementToString(<html><b>Skip All</b> Existing Files Without Confirmation</html>)) { _ =>
                close(SKIP_ALL_OPTION)
            }

    // Do not allow dialog close.
    override def windowClosing(e: WindowEvent) {}

    // File name label.
    val fullPath = existingFile.file.fullName
    val msgLb = "File {%s:b} already exists".format(escapeShortenPath(fullPath))
    val tipLb = "File <b>%s</b> Already Exists".format(scala.xml.Utility.escape(fullPath))

    val newFileLb = VisorValueLabel(
        "New file size:",
        xmlElementToString(<html>New File <b>Size</b> => %s</html>)
    )

    val newFileLastModifiedLb = VisorValueLabel(
        "New file date:",
        xmlElementToString(<html>New File <b>Last Modified Date</b> => %s</html>)
    )

    newFileLb.setMemory(newFile.length)
    newFileLastModifiedLb.setMDHMS(newFile.lastModified)

    val existingFileLb = VisorValueLabel(
        "Existing file size:",
        xmlElementToString(<html>Existing File <b>Size</b> => %s</html>)
    )

    val existingFileLastModifiedLb = VisorValueLabel(
        "Existing file date:",
        xmlElementToString(<html>Existing File <b>Last Modified Date</b> => %s</html>)
    )

    existingFileLb.setMemory(existingFile.length)
    existingFileLastModifiedLb.setMDHMS(existingFile.lastModified)


    VisorMigLayoutHelper(this, "ins 10, wrap", "[fill, 400]", "[fill,grow]10[]")
        .add(VisorMigLayoutHelper(new JPanel, "ins 0, wrap", "[]10[fill,grow]", "[]10[]")
            .add(VisorStyledLabel(UIManager.getIcon("OptionPane.warningIcon")), "spany 2, top")
            .add(VisorStyledLabel(msgLb, tipLb))
            .add(VisorMigLayoutHelper(new JPanel,  "ins 0, wrap", "[][fill]15[][fill]")
                .add(newFileLb.nameLabel)
                .add(newFileLb)
                .add(newFileLastModifiedLb.nameLabel)
                .add(newFileLastModifiedLb)
                .add(existingFileLb.nameLabel)
                .add(existingFileLb)
                .add(existingFileLastModifiedLb.nameLabel)
                .add(existingFileLastModifiedLb)
                .container)
            .container
        )
        .add(VisorMigLayoutHelper(new JPanel, "ins 0", "[fill,90]15[fill,90]15[fill,90]15[fill,90]15[fill,90]")
            .add(VisorButton(overwriteAct))
            .add(VisorButton(overwriteAllAct))
            .add(VisorButton(skipAct))
            .add(VisorButton(skipAllAct))
            .add(VisorButton(closeAct)).container, "w pref!, center")

    setDefaultAction(overwriteAct)
    setEscAction(closeAct)

    setResizable(false)
}
