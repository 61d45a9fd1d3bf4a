package org.renvano.visor.gui.tabs.fsmanager.dialogs

import java.awt.Window
import java.awt.event._

import org.renvano.visor.fs.VisorFileCached
import org.renvano.visor.gui.common.{VisorDialog, VisorButton, VisorValueLabel, VisorAction, VisorStyledLabel}

import javax.swing._

import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper

/**
 * Visor file overwrite confirmation dialog.
 */
class VisorFileOverwriteConfirmationDialog(
    win: Window,
    newFile: VisorFileCached,
    existingFile: VisorFileCached) extends VisorDialog(win) {
    setTitle("Overwrite confirmation")

    closeAct.setName("Cancel")

    closeAct.setTooltip(<html><b>Cancel</b> File Copying</html>)

    /** 'Overwrite' file action. */
    private[this] val overwriteAct = VisorAction("Overwrite", <html><b>Overwrite</b> Existing File By New File</html>) { _ =>
        close(VisorFileOverwriteConfirmationDialog.OVERWRITE_OPTION)
    }

    /** 'Overwrite All' files action. */
    private[this] val overwriteAllAct = VisorAction("Overwrite All", <html><b>Overwrite All</b> Existing Files Without Confirmation</html>) { _ =>
        close(VisorFileOverwriteConfirmationDialog.OVERWRITE_ALL_OPTION)
    }

    /** 'Skip' file action. */
    private[this] val skipAct = VisorAction("Skip", <html><b>Skip</b> Existing File</html>) { _ =>
        close(VisorFileOverwriteConfirmationDialog.SKIP_OPTION)
    }

    /** 'Skip All' files action. */
    private[this] val skipAllAct = VisorAction("Skip All", <html><b>Skip All</b> Existing Files Without Confirmation</html>) { _ =>
        close(VisorFileOverwriteConfirmationDialog.SKIP_ALL_OPTION)
    }

    val fullPath = existingFile.fullName

    val msgLb = "File {%s:b} already exists".format(escapeShortenPath(fullPath))

    val tipLb = <html>File <b>{fullPath}</b> Already Exists</html>

    val newFileLb = VisorValueLabel("New file size:",
        toolTip = <html>New File <b>Size</b> => %s</html>)

    val newFileLastModifiedLb = VisorValueLabel("New file date:",
        toolTip = <html>New File <b>Last Modified Date</b> => %s</html>)

    newFileLb.setMemory(newFile.length())
    newFileLastModifiedLb.setMDHMS(newFile.lastModified())

    val existingFileLb = VisorValueLabel("Existing file size:",
        toolTip = <html>Existing File <b>Size</b> => %s</html>)

    val existingFileLastModifiedLb = VisorValueLabel("Existing file date:",
        toolTip = <html>Existing File <b>Last Modified Date</b> => %s</html>)

    existingFileLb.setMemory(existingFile.length())
    existingFileLastModifiedLb.setMDHMS(existingFile.lastModified())

    VisorMigLayoutHelper(this, "ins 10, wrap", "[fill, 400]", "[fill,grow]10[]").add(
        /*
         * Warning label.
         */
        VisorMigLayoutHelper(new JPanel(), "ins 0, wrap", "[]10[fill,grow]", "[]10[]")
            .add(VisorStyledLabel(UIManager.getIcon("OptionPane.warningIcon")), "spany 2, top")
            .add(VisorStyledLabel(msgLb, tipLb))
            .add(
                /*
                 * Table for old and new files info.
                 */
                VisorMigLayoutHelper(new JPanel(), "ins 0, wrap", "[][fill]15[][fill]")
                    .add(newFileLb.nameLabel).add(newFileLb)
                    .add(newFileLastModifiedLb.nameLabel).add(newFileLastModifiedLb)
                    .add(existingFileLb.nameLabel).add(existingFileLb)
                    .add(existingFileLastModifiedLb.nameLabel).add(existingFileLastModifiedLb)
                    .container
            )
            .container
    ).add(
        /*
         * Buttons panel.
         */
        VisorMigLayoutHelper(new JPanel(), "ins 0", "[fill,90]15[fill,90]15[fill,90]15[fill,90]15[fill,90]")
            .add(VisorButton(overwriteAct))
            .add(VisorButton(overwriteAllAct))
            .add(VisorButton(skipAct))
            .add(VisorButton(skipAllAct))
            .add(VisorButton(closeAct))
            .container,
        "w pref!, center"
    )

    setDefaultAction(overwriteAct)
    setEscAction(closeAct)

    setResizable(false)

    /**
     * Do nothing by default.
     *
     * @param e The close event which this listener is notified about.
     */
    override def windowClosing(e: WindowEvent) {}
}

/**
 * Companion object that does utility job.
 */
object VisorFileOverwriteConfirmationDialog extends Serializable {
    final val OVERWRITE_OPTION = 100

    final val OVERWRITE_ALL_OPTION = 200

    final val SKIP_OPTION = 300

    final val SKIP_ALL_OPTION = 400

    /**
     * Opens overwrite confirmation dialog.
     *
     * @param win Parent window.
     * @param newFile New file with which existing will be overwritten.
     * @param existingFile Existing file to overwrite.
     * @return Dialog status.
     */
    def openFor(win: Window, newFile: VisorFileCached, existingFile: VisorFileCached): Int = {
        assert(newFile != null)
        assert(existingFile != null)

        new VisorFileOverwriteConfirmationDialog(win, newFile, existingFile).centerShow().status()
    }
}
