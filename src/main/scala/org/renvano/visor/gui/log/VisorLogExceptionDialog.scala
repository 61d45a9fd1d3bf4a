package org.renvano.visor.gui.log

import java.awt.Window
import javax.swing.JPanel
import java.awt.event._
import com.jidesoft.swing.JideScrollPane
import org.apache.commons.lang.exception.ExceptionUtils._
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.VisorGuiUtils
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.plaf.VisorTheme

/**
 * Log exception dialog.
 */
class VisorLogExceptionDialog(ex: Throwable, win: java.awt.Window) extends VisorDialog(win) {
    assert(ex != null)

    private[this] val detailsTxt = VisorTextArea(getStackTrace(ex))

    detailsTxt.setLineWrap(false)

    detailsTxt.setCaretPosition(0)
    detailsTxt.setPopup()
    detailsTxt.setFont(VisorTheme.MONO_SPACED_FONT)

    protected val cpAct: VisorAction = VisorAction("Copy",
        VisorGuiUtils.xmlElementToString(<html><b>Copy</b> To Clipboard</html>),
        "copy")((e: ActionEvent) => copyToClipboard(detailsTxt))

    VisorMigLayoutHelper(this, "ins 10, wrap", "[fill,grow]", "[fill,grow]10[]").
        add(new VisorDialogBanner("text", "Exception Details", "Exception Message And Stack Trace"), "north").
        add(new JideScrollPane(detailsTxt)).
        add(new VisorMigLayoutHelper(new JPanel, "ins 0, fill", "[r][l]").
            add(VisorButton(cpAct)).
            add(VisorButton(closeAct)).
            container,
            "center"
        )

    setDefaultAction(closeAct)
    setEscAction(closeAct)
    notResizable(1000, 700)
}

/**
 * Open exception dialog.
 */
object VisorLogExceptionDialog {
    def openFor(ex: Throwable, win: Window) {
        new VisorLogExceptionDialog(ex, win) centerShow()
    }
}
