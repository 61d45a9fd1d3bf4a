/*
 * Shows a Throwable in a dialog with two tabs, one holding its message and one its full stack
 * trace, both text produced by commons-lang ExceptionUtils. The constructor builds and wires the
 * whole dialog. The companion's openFor only constructs it and calls centerShow.
 */
package org.renvano.visor.gui.log

import java.awt.Window

import javax.swing.JTabbedPane
import org.apache.commons.lang.exception.ExceptionUtils._
import org.renvano.visor.gui.common.VisorTextArea
import org.renvano.visor.gui.common.{VisorButton, VisorDialog, VisorDialogBanner}
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper

import com.jidesoft.swing.JideScrollPane

/**
 * ==Overview==
 * Dialog to show exception's message and stack trace.
 *
 * ==Usage==
 * [[VisorLogExceptionDialog.openFor]]
 */
class VisorLogExceptionDialog(ex: Throwable, win: Window) extends VisorDialog(win) {
    // A null exception fails here with an AssertionError, before any text is asked for.
    assert(ex != null)

    private[this] val tab = new JTabbedPane()

    private[this] val messageEditor = VisorTextArea(getMessage(ex), false)
    // Putting the caret at 0 makes the scroll pane open at the top of the text rather than at its
    // end.
    messageEditor.setCaretPosition(0)
    messageEditor.setPopup()

    private[this] val stackTraceEditor = VisorTextArea(getStackTrace(ex), false)
    stackTraceEditor.setCaretPosition(0)
    stackTraceEditor.setPopup()

    tab.addTab("Message", new JideScrollPane(messageEditor))
    tab.addTab("Stack Trace", new JideScrollPane(stackTraceEditor))

    // The banner is docked north, so the row constraints cover only the tabs, which fill and grow,
    // then a 10-pixel gap and the button row.
    VisorMigLayoutHelper(this, "ins 10, wrap", "[fill,grow]", "[fill,grow]10[]") add
        (new VisorDialogBanner("text", "Exception Details", "Exception Message And Stack Trace"), "north") add
        tab add
        (VisorButton(closeAct), "w pref!, center")

    // Passing closeAct as both the default and the Escape action makes the keyboard dismiss the
    // dialog just as the button does.
    setDefaultAction(closeAct)
    setEscAction(closeAct)

    notResizable(1000, 700)
}

/**
 * Visor exception dialog companion object.
 */
object VisorLogExceptionDialog extends Serializable {
    /**
     * Opens dialog for given exception.
     *
     * @param ex Exception to show.
     * @param win Parent window.
     */
    def openFor(ex: Throwable, win: Window) {
        new VisorLogExceptionDialog(ex, win).centerShow()
    }
}
