/*
 * Asks the user what to do when a copied file would replace a file that already exists, and
 * returns the answer as an integer status. The constructor relabels the inherited close action as
 * Cancel, adds four option actions and shows both files' sizes and dates side by side. Each option
 * action closes the dialog with its own constant from the companion object. `openFor` builds the
 * dialog, shows it centred and returns its `status`, which callers compare against those
 * constants.
 */
package org.renvano.visor.gui.tabs.fsmanager.dialogs

import java.awt.event.{ActionEvent, WindowEvent}
import java.awt.Window

import org.renvano.visor.fs.VisorFileCached
import javax.swing._
import org.renvano.visor.gui._
import org.renvano.visor.gui.common.{VisorStyledLabel, VisorAction, VisorButton, VisorDialog, VisorValueLabel}
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper

/**
 * Displays confirmation dialog to overwrite existing Visor file.
 */
class VisorOverwriteConfirmationDialog(
    win: Window,
    newFile: VisorFileCached,
    existingFile: VisorFileCached) extends VisorDialog(win) {
    setTitle("Overwrite confirmation")

    // The inherited close action is reused as the fifth button, Cancel, rather than adding a
    // separate cancel action.
    closeAct.setName("Cancel")
    closeAct.setTooltip("<html><b>Cancel</b> File Copying</html>")

    /**
     * Each of the four option actions ends the dialog through `close` with a distinct constant:
     * 100, 200, 300 or 400.
     */
    private[this] val overwriteAct = VisorAction("Overwrite",
        "<html><b>Overwrite</b> Existing File By New File</html>", body = { (_: ActionEvent) =>
        close(VisorOverwriteConfirmationDialog.OVERWRITE_OPTION)
    })

    private[this] val overwriteAllAct = VisorAction("Overwrite All",
        "<html><b>Overwrite All</b> Existing Files Without Confirmation</html>", body = { (_: ActionEvent) =>
        close(VisorOverwriteConfirmationDialog.OVERWRITE_ALL_OPTION)
    })

    private[this] val skipAct = VisorAction("Skip",
        "<html><b>Skip</b> Existing File</html>", body = { (_: ActionEvent) =>
        close(VisorOverwriteConfirmationDialog.SKIP_OPTION)
    })

    private[this] val skipAllAct = VisorAction("Skip All",
        "<html><b>Skip All</b> Existing Files Without Confirmation</html>", body = { (_: ActionEvent) =>
        close(VisorOverwriteConfirmationDialog.SKIP_ALL_OPTION)
    })

    val fullPath = existingFile.file.fullName

    /**
     * The shortened path goes into the visible message, while the full path is kept for the
     * tooltip, so long paths still fit in the 400-pixel column.
     */
    val (shortPath, shortened) = VisorGuiUtils.escapeShortenPathTup(fullPath)

    /**
     * This message uses the styled label's own brace markup, whereas the tooltip below uses HTML.
     */
    val msgLb = "File {%s:b} already exists".format(shortPath)

    val tipLb = "File <b>%s</b> Already Exists".format(scala.xml.Utility.escape(fullPath))

    val newFileLb = VisorValueLabel("New file size:", "New File <b>Size</b> => %s")

    val newFileLastModifiedLb = VisorValueLabel("New file date:", "New File <b>Last Modified Date</b> => %s")

    // New and existing file values are filled in the same way so the user can compare size and
    // modification date directly.
    newFileLb.setMemory(newFile.length)
    newFileLastModifiedLb.setMDHMS(newFile.lastModified)

    val existingFileLb = VisorValueLabel("Existing file size:", "Existing File <b>Size</b> => %s")

    val existingFileLastModifiedLb = VisorValueLabel("Existing file date:", "Existing File <b>Last Modified Date</b> => %s")

    existingFileLb.setMemory(existingFile.length)
    existingFileLastModifiedLb.setMDHMS(existingFile.lastModified)

    // The outer layout has one 400-pixel column: the message panel sits in a growing first row,
    // and the button row sits below it after a 10-pixel gap.
    VisorMigLayoutHelper(this, "ins 10, wrap", "[fill, 400]", "[fill,grow]10[]") // Panel.

        .add {
        // The warning icon spans two rows at the top of the first column, leaving the message and
        // sizes box stacked in the second column.
        VisorMigLayoutHelper(new JPanel(), "ins 0, wrap", "[]10[fill,grow]", "[]10[]") // Message line.

            .add(VisorStyledLabel(UIManager.getIcon("OptionPane.warningIcon")), "spany 2, top")

            .add(VisorStyledLabel(msgLb, tipLb))

            .add {
            // Four columns with wrap put two name/value pairs on each row: new size and new date
            // first, then existing size and existing date.
            VisorMigLayoutHelper(new JPanel(), "ins 0, wrap", "[][fill]15[][fill]") // Sizes box.

                .add(newFileLb.nameLabel)
                .add(newFileLb)

                .add(newFileLastModifiedLb.nameLabel)
                .add(newFileLastModifiedLb)

                .add(existingFileLb.nameLabel)
                .add(existingFileLb)

                .add(existingFileLastModifiedLb.nameLabel)
                .add(existingFileLastModifiedLb)

                .container
        }

            .container
    }

        // Buttons.
        .add(
        VisorMigLayoutHelper(new JPanel(), "ins 0", "[fill,90]10[fill,90]10[fill,90]10[fill,90]10[fill,90]")
            .add(VisorButton(overwriteAct))
            .add(VisorButton(overwriteAllAct))
            .add(VisorButton(skipAct))
            .add(VisorButton(skipAllAct))
            .add(VisorButton(closeAct))
            .container, "w pref!, center")

    // Enter triggers Overwrite and Esc triggers Cancel.
    setDefaultAction(overwriteAct)
    setEscAction(closeAct)
    setResizable(false)

    /**
     * Overridden with an empty body, so no option constant is chosen from a window-closing event.
     */
    override def windowClosing(e: WindowEvent) {
        // No-op.
    }
}

/**
 * Companion object.
 */
object VisorOverwriteConfirmationDialog {
    /** Option when overwrite action chosen. */
    final val OVERWRITE_OPTION = 100

    /** Option when overwrite all action chosen. */
    final val OVERWRITE_ALL_OPTION = 200

    /** Option when skip action chosen. */
    final val SKIP_OPTION = 300

    /** Option when skip all action chosen. */
    final val SKIP_ALL_OPTION = 400

    /**
     * Opens confirmation dialog window.
     *
     * @param win Parent window.
     * @param newFile New File.
     * @param existingFile Existing File.
     * @return Dialog status.
     */
    def openFor(win: Window, newFile: VisorFileCached,  existingFile: VisorFileCached): Int = {
        // Both files are read in the constructor, so null arguments are rejected before the dialog
        // is built.
        assert(newFile != null)
        assert(existingFile != null)

        // The returned status should be matched against the four option constants.
        new VisorOverwriteConfirmationDialog(win, newFile, existingFile).centerShow().status
    }
}
