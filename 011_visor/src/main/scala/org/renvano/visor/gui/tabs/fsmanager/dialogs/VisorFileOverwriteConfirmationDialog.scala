package org.renvano.visor.gui.tabs.fsmanager.dialogs

import java.awt.Window
import java.awt.event.WindowEvent

import javax.swing.UIManager
import org.renvano.visor.fs.VisorFileCached
import org.renvano.visor.gui.common.{VisorAction, VisorDialog, VisorStyledLabel, VisorValueLabel}
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.VisorGuiUtils._

/**
 * Visor file overwrite confirmation dialog.
 */
class VisorFileOverwriteConfirmationDialog(
    win: Window,
    fullPath: String,
    oldSz: Long,
    oldLastModified: Long,
    newSz: Long,
    newLastModified: Long) extends VisorDialog(win) {
    setTitle("Overwrite confirmation")

    closeAct.setName("Cancel")

    closeAct.setTooltip(<html><b>Cancel</b> Operation</html>)

    private[this] val overwriteAct = VisorAction("Overwrite",
        <html><b>Overwrite</b> Existing File By New File</html>)(_ =>
            close(VisorFileOverwriteConfirmationDialog.OVERWRITE_OPTION))

    private[this] val overwriteAllAct = VisorAction("Overwrite All",
        <html><b>Overwrite All</b> Existing Files Without Confirmation</html>)(_ =>
            close(VisorFileOverwriteConfirmationDialog.OVERWRITE_ALL_OPTION))

    private[this] val skipAct = VisorAction("Skip",
        <html><b>Skip</b> Existing File</html>)(_ =>
            close(VisorFileOverwriteConfirmationDialog.SKIP_OPTION))

    private[this] val skipAllAct = VisorAction("Skip All",
        <html><b>Skip All</b> Existing Files Without Confirmation</html>)(_ =>
            close(VisorFileOverwriteConfirmationDialog.SKIP_ALL_OPTION))

    val msgLb = "File {%s:b} already exists".format(escapeShortenPath(fullPath))
    val tipLb = <html>File <b>{fullPath}</b> Already Exists</html>

    val newFileLb = VisorValueLabel("New file size:", <html>New File <b>Size</b> => %s</html>)
    val newFileLastModifiedLb =
        VisorValueLabel("New file date:", <html>New File <b>Last Modified Date</b> => %s</html>)

    newFileLb.setMemory(newSz)
    newFileLastModifiedLb.setMDHMS(newLastModified)

    val existingFileLb = VisorValueLabel("Existing file size:",
        <html>Existing File <b>Size</b> => %s</html>)

    existingFileLb.setMemory(oldSz)

    val existingFileLastModifiedLb = VisorValueLabel("Existing file date:",
        <html>Existing File <b>Last Modified Date</b> => %s</html>)

    existingFileLastModifiedLb.setMDHMS(oldLastModified)

    VisorMigLayoutHelper(this, "ins 10, wrap", "[fill, 400]", "[fill,grow]10[]")
        .add(VisorMigLayoutHelper("ins 0, wrap", "[]10[fill,grow]", "[]10[]")
            .add(VisorStyledLabel(UIManager.getIcon("OptionPane.warningIcon")), "spany 2, top")
            .add(VisorStyledLabel(msgLb, tipLb))
            .add(VisorMigLayoutHelper("ins 0, wrap", "[][fill]15[][fill]")
                .addNamed(existingFileLb)
                .addNamed(existingFileLastModifiedLb)
                .addNamed(newFileLb)
                .addNamed(newFileLastModifiedLb)
                .container)
            .container)
        .add(VisorMigLayoutHelper("ins 0", "[fill,90]15[fill,90]15[fill,90]15[fill,90]15[fill,90]")
            .addButton(overwriteAct)
            .addButton(overwriteAllAct)
            .addButton(skipAct)
            .addButton(skipAllAct)
            .addButton(closeAct)
            .container, "w pref!, center")

    setDefaultAction(overwriteAct)
    setEscAction(closeAct)
    setResizable(false)

    override def windowClosing(e: WindowEvent) {
        // No-op.
    }
}

object VisorFileOverwriteConfirmationDialog extends Serializable {
    final val OVERWRITE_OPTION_ASK = -1
    final val OVERWRITE_OPTION = 100
    final val OVERWRITE_ALL_OPTION = 200
    final val SKIP_OPTION = 300
    final val SKIP_ALL_OPTION = 400

    /**
     * @param win Parent window.
     * @param newFile New file stats.
     * @param existingFile Stats for file that already exists and will be overwritten.
     */
    def openFor(win: Window, newFile: VisorFileCached, existingFile: VisorFileCached): Int = {
        assert(newFile != null)
        assert(existingFile != null)

        new VisorFileOverwriteConfirmationDialog(
            win,
            existingFile.fullName,
            existingFile.length,
            existingFile.lastModified(),
            newFile.length,
            newFile.lastModified()
        ).centerShow().status
    }

    def openFor(win: Window, fullPath: String, oldSz: Long, oldLastModified: Long, newSz: Long,
        newLastModified: Long): Int = {
        new VisorFileOverwriteConfirmationDialog(
            win,
            fullPath,
            oldSz,
            oldLastModified,
            newSz,
            newLastModified
        ).centerShow().status
    }
}
