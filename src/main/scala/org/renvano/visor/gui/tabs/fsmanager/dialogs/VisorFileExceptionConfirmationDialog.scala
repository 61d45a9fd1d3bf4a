package org.renvano.visor.gui.tabs.fsmanager.dialogs

import java.awt.Window
import java.awt.event.WindowEvent
import javax.swing.UIManager._

import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common.{VisorAction, VisorCheckBox, VisorDialog, VisorStyledLabel}
import org.renvano.visor.gui.log.VisorLogExceptionDialog
import org.renvano.visor.gui.tabs.fsmanager.dialogs.VisorFsConfirmationDialogs._
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper

/**
 * File error confirmation dialog.
 *
 * @param win Parent window.
 * @param operation User operation.
 * @param fullPath Full file path.
 * @param ex Exception.
 */
class VisorFileExceptionConfirmationDialog(
    win: Window,
    operation: String,
    fullPath: String,
    ex: Throwable
) extends VisorDialog(win) {
    setTitle(operation + " Error Confirmation")

    closeAct.setName("Cancel")

    closeAct.setTooltip(<html><b>Cancel</b> File {operation}</html>)

    /** Apply to all files check box. */
    private[this] val applyToAllCh = VisorCheckBox(
        "Apply to all files",
        <html>Apply Selected Option To All Files</html>,
        false
    )

    /** Details handler. */
    private[this] val detailsAct = VisorAction("Details",
        <html><b>Show</b> Exception Message And Stack Trace</html>, "text") { _ =>
        VisorLogExceptionDialog.openFor(ex, win)
    }

    /** Skip handler. */
    private[this] val skipAct = VisorAction("Skip",
        <html><b>Skip</b> Current File</html>) { _ =>
        close(if (applyToAllCh.isSelected) SKIP_ALL_OPTION else SKIP_OPTION)
    }

    /** Dialog's message. */
    val msgLb: String = xmlElementToString(
        <html>
            <b>{operation} failed.</b><br/>
            File:&nbsp;{escapeShortenPath(fullPath)}
        </html>)

    /** Dialog's tip. */
    val tipLb =
        <html>
            <b>{operation} failed.</b><br/>
            File {fullPath}
        </html>

    VisorMigLayoutHelper(this, "ins 10, wrap", "[fill, 400]", "[fill,grow]10[]")
        .add(
            VisorMigLayoutHelper("ins 0, wrap", "[]10[fill,grow]", "[]10[]")
                .add(VisorStyledLabel(getIcon("OptionPane.warningIcon")), "spany 2, top")
                .add(VisorStyledLabel(msgLb, tipLb))
                .add(applyToAllCh).container
        ).addButtonsPanel("[fill,90]15[fill,90]15[fill,90]", detailsAct, skipAct, closeAct)

    setDefaultAction(skipAct)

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
