package org.renvano.visor.gui.msgbox

import java.awt.{Dialog, Component}
import javax.swing.JOptionPane.{YES_OPTION, YES_NO_OPTION, WARNING_MESSAGE, ERROR_MESSAGE}
import javax.swing.JOptionPane.{QUESTION_MESSAGE, INFORMATION_MESSAGE}

import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.VisorGuiManager
import org.renvano.visor.gui.log.VisorLogger
import org.renvano.visor.utils.VisorDebug
import org.jetbrains.annotations.Nullable

import javax.swing.JOptionPane

import scala.xml.Unparsed
import scala.xml.Elem

/**
 * Visor message box utilities.
 */
object VisorMessageBox {
    /**
     * @param p Optional parent component.
     * @return Owner.
     */
    private def owner(p: Component): Component = {
        if (p == null) VisorGuiManager.frame else p
    }

    /**
     * Prepares message for output to message box.
     *
     * @param msg Message.
     * @return Message text.
     */
    private def prepareMessage(msg: AnyRef): String = {
        msg match {
            case node @ Elem(_, "html", _, _, _*) =>
                // Already HTML - just collapse whitespaces.
                node.toString().replaceAll("[\\n\\s]+", " ")
            case elem: Elem =>
                // For any available XML add HTML tags.
                xmlElementToString(<html>{elem}</html>).replaceAll("[\\n\\s]+", " ")
            case _ =>
                // For string - prepare it and add HTML tags.
                xmlElementToString(<html>{Unparsed(msg.toString.replace("\n", "<br>").replace("\t", "&nbsp;&nbsp;&nbsp;&nbsp;"))}</html>)
        }
    }

    /**
     * Show message box for given message and title. This method will block
     * until message box is closed.
     *
     * @param parent Optional parent component.
     * @param title Message box tittle.
     * @param msg Message to show.
     * @param dlgType Dialog type.
     */
    private def showMessage(@Nullable parent: Component, title: String, msg: AnyRef, dlgType: Int) {
        assert(msg != null)

        val optionPane = new JOptionPane(prepareMessage(msg), dlgType)
        val dlg = optionPane.createDialog(owner(parent), title)

        dlg.setModalityType(Dialog.ModalityType.TOOLKIT_MODAL)
        dlg.setVisible(true)
        dlg.dispose()
    }

    /**
     * Shows confirmation dialog box with given message.
     *
     * @param parent Optional parent component.
     * @param title Message box tittle.
     * @param msg Message to ask.
     * @param dlgType Dialog type.
     * @return `True` if 'Yes' was chosen, 'False' otherwise.
     */
    private def showConfirm(@Nullable parent: Component, @Nullable title: String, msg: AnyRef, dlgType: Int): Boolean = {
        assert(msg != null)

        val optionPane = new JOptionPane(prepareMessage(msg), dlgType, YES_NO_OPTION)
        val dlg = optionPane.createDialog(owner(parent), title)

        dlg.setModalityType(Dialog.ModalityType.TOOLKIT_MODAL)
        dlg.setVisible(true)
        dlg.dispose()

        optionPane.getValue == YES_OPTION
    }

    /**
     * Asks user to confirm some action with Yes/No dialog.
     *
     * @param parent Optional parent component.
     * @param title  Optional dialog title (if `null` - default title will be used).
     * @param question Question to ask.
     * @return `True` if 'Yes' was chosen, 'False' otherwise.
     */
    def ask(@Nullable parent: Component, @Nullable title: String = null, question: AnyRef) = {
        showConfirm(parent, coalesce(title, "Visor"), question, QUESTION_MESSAGE)
    }

    /**
     * Asks user to confirm some action with Yes/No warning dialog.
     *
     * @param parent Optional parent component.
     * @param title  Optional dialog title (if `null` - default title will be used).
     * @param question Question to ask.
     * @return `True` if 'Yes' was chosen, 'False' otherwise.
     */
    def confirm(@Nullable parent: Component, @Nullable title: String = null, question: AnyRef) = {
        showConfirm(parent, coalesce(title, "Visor"), question, WARNING_MESSAGE)
    }

    /**
     * Shows OMG error message.
     * This method will block until message box is closed.
     *
     * @param errMsg Error message. Cannot be `null`.
     */
    def omg(@Nullable parent: Component, errMsg: AnyRef, @Nullable e: Throwable = null, log: Boolean = true) {
        assert(errMsg != null)

        // Output stack trace to terminal.
        if (e != null)
            VisorDebug.printStackTrace(e)

        if (log)
            VisorLogger.omg(errMsg, e)

        showMessage(parent, "Error", errMsg, ERROR_MESSAGE)
    }

    /**
     * Shows FYI information message
     * in the message box. This method will block until message box is closed.
     *
     *  @param infMsg Info message.
     */
    def fyi(@Nullable parent: Component, @Nullable title: String = null, infMsg: AnyRef) {
        showMessage(parent, coalesce(title, "Information"), infMsg, INFORMATION_MESSAGE)
    }

    /**
     * Shows WTF warning message
     * in the message box. This method will block until message box is closed.
     *
     * @param wrnMsg Warning message.
     */
    def wtf(@Nullable parent: Component, wrnMsg: AnyRef) {
        showMessage(parent, "Warning", wrnMsg, WARNING_MESSAGE)
    }
}
