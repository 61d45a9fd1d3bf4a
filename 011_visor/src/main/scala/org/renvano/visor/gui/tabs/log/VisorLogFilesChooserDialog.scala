package org.renvano.visor.gui.tabs.log

import java.awt.Window
import java.awt.event.ActionEvent
import javax.swing.JPanel

import org.renvano.grid.kernal.visor.gui.dto.VisorLogFile
import org.renvano.visor.gui.common.VisorAction
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.msgbox.VisorMessageBox

class VisorLogFilesOpenDialog(win: Window, files: Seq[VisorLogFile]) extends
    VisorLogFilesChooserDialog(win, files) {
    /** Open action. */
    private[this] val openAct = VisorAction("Open", <html><b>Open</b> Selected Files In Log Viewer</html>,
        "text")((e: ActionEvent) => select())

    initComponents()

    /**
     * Tries to close dialog returning selections.
     */
    override protected def select() {
        val sz = if (tbl.getSelectedRowCount > 0) tbl.getSelectedRowCount else files.size

        if (sz > VisorLogFilesOpenDialog.MAX_FILES_CNT)
            VisorMessageBox.wtf(
                win,
                <span>Too many files selected.<br/>
                    Please select less than <b>{VisorLogFilesOpenDialog.MAX_FILES_CNT}</b> files and try again.</span>
            )
        else
            close(0)
    }

    /**
     * Initializes UI components.
     */
    protected def initComponents() {
        val top = VisorMigLayoutHelper(this, "ins 10, wrap", "[fill, grow]", "[][fill, grow]10[]").
            addBanner("text", "Log Files", "Select Log Files to View")

        val row1 = VisorMigLayoutHelper("ins 0", "[]15[]15[][]push[]5[]15[]5[]").
            add(cntLb).
            add(selLb).
            addNamed(filterTf).
            addButton(tbl.selectAllAction).
            addButton(tbl.selectNoneAction).
            addButton(tbl.copyRowsAction).
            addButton(tbl.exportAction)

        val buttons = VisorMigLayoutHelper("ins 0", "[]15[]").
            addButton(openAct).
            addButton(closeAct)

        top.
            add(row1.container.asInstanceOf[JPanel]).
            add(ovrBusyMsg.layered).
            add(buttons.container, "w pref!, center")

        setDefaultAction(closeAct)

        setEscAction(closeAct)
    }
}

/**
 * Companion object.
 */
object VisorLogFilesOpenDialog {
    /** Maximum files selection count. */
    protected val MAX_FILES_CNT = 200

    /**
     * Opens dialog.
     *
     * @param win Parent window.
     * @param files Log files.
     */
    def openFor(win: Window, files: Seq[VisorLogFile]): VisorLogFilesOpenDialog = {
        val dlg = new VisorLogFilesOpenDialog(win, files)

        dlg.centerShow()

        dlg
    }
}
