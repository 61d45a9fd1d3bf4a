package org.renvano.visor.gui.tabs.fsmanager.dialogs

import java.awt.Window
import java.awt.event.WindowEvent
import javax.swing.UIManager._

import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common.{VisorAction, VisorCheckBox, VisorDialog, VisorStyledLabel, VisorValueLabel}
import org.renvano.visor.gui.tabs.fsmanager.dialogs.VisorFsConfirmationDialogs._
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper

/**
 * Folder overwrite confirmation dialog.
 *
 * @param win Parent window.
 * @param fullPath Full folder path.
 * @param oldLastModified Existing folder modification date.
 * @param newLastModified New folder modification date.
 */
class VisorFolderOverwriteConfirmationDialog(
    win: Window,
    fullPath: String,
    oldLastModified: Long,
    newLastModified: Long
) extends VisorDialog(win) {
    setTitle("Overwrite Confirmation")

    closeAct.setName("Cancel")

    closeAct.setTooltip(<html><b>Cancel</b> Operation</html>)

    /** Apply to all folders check box. */
    private[this] val applyToAllCh = VisorCheckBox(
        "Apply to all folders",
        <html>Apply Selected Option To All Folders</html>,
        false
    )

    /** Overwrite handler. */
    private[this] val overwriteAct = VisorAction("Overwrite",
        <html><b>Overwrite</b> Existing Folder By New Folder</html>) { _ =>
        close(if (applyToAllCh.isSelected) OVERWRITE_ALL_OPTION else OVERWRITE_OPTION)
    }

    /** Skip handler. */
    private[this] val skipAct = VisorAction(
        "Skip",
        <html><b>Skip</b> Existing Folder<br/></html>) { _ => close(if (applyToAllCh.isSelected) SKIP_ALL_OPTION else SKIP_OPTION) }

    /** Merge handler. */
    private[this] val mergeAct = VisorAction(
        "Merge",
        <html><b>Merge</b> Source And Destination Folders Into Destination Folder</html>) { _ =>
        close(if (applyToAllCh.isSelected) MERGE_ALL_OPTION else MERGE_OPTION)
    }

    /** Dialog's message. */
    val msgLb = "Folder {%s:b} already exists".format(escapeShortenPath(fullPath))

    /** Dialog's tip. */
    val tipLb =
        <html>Folder <b>{fullPath}</b> Already Exists</html>

    /** New folder time. */
    val newFolderLastModifiedLb = VisorValueLabel(
        "New folder date:",
        <html>New Folder <b>Last Modified Date</b> => %s</html>
    )

    newFolderLastModifiedLb.setMDHMS(newLastModified)

    /** Existing folder time. */
    val existingFolderLastModifiedLb = VisorValueLabel(
        "Existing folder date:",
        <html>Existing Folder <b>Last Modified Date</b> => %s</html>
    )

    existingFolderLastModifiedLb.setMDHMS(oldLastModified)

    VisorMigLayoutHelper(this, "ins 10, wrap", "[fill, 400]", "[fill,grow]10[]")
        .add(
            VisorMigLayoutHelper("ins 0, wrap", "[]10[fill,grow]", "[]10[]")
                .add(VisorStyledLabel(getIcon("OptionPane.warningIcon")), "spany 2, top")
                .add(VisorStyledLabel(msgLb, tipLb))
                .add(VisorMigLayoutHelper("ins 0, wrap", "[][fill]15[][fill]")
                    .add(existingFolderLastModifiedLb.nameLabel()).add(existingFolderLastModifiedLb)
                    .add(newFolderLastModifiedLb.nameLabel()).add(newFolderLastModifiedLb)
                    .add(applyToAllCh, "spanx")
                    .container)
                .container
        ).addButtonsPanel("[fill,90]15[fill,90]15[fill,90]15[fill,90]",
            overwriteAct, skipAct, mergeAct, closeAct)

    setDefaultAction(overwriteAct)

    setEscAction(closeAct)

    setResizable(false)

    /**
     * Window closing callback.
     *
     * @param e Window close event.
     */
    override def windowClosing(e: WindowEvent) {
        cancel()
    }
}
