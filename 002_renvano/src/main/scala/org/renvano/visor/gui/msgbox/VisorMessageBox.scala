package org.renvano.visor.gui.msgbox

import javax.swing.JOptionPane
import java.awt.{Component, Dialog}
import org.jetbrains.annotations.Nullable

import scala.xml.{Elem, Node}

import org.renvano.visor.utils.VisorDebug
import org.renvano.visor.gui.{VisorGuiManager, VisorGuiUtils}
import org.renvano.visor.gui.log.VisorLogger

/**
 * ==Overview==
 * Set of utility methods to work with message boxes.
 *
 * ==Usage==
 * Typical errors handling should be done in following way:
 * {{{
 *     // Show OMG message box and log exception with its stack trace.
 *     ...
 *     catch (e: Exception) {
 *       // Print stack trace in debug mode only.
 *       VisorMessageBox.omg(null, "Error message.", e)
 *     }
 *     ...
 * }}}
 * ==Limitations==
 * Note that basic HTML tags only supported in the message box dialog.
 */
object VisorMessageBox {
    /** Wraps message into HTML, replacing EOLs with `BR` tag and tabs with spaces. */
    private def prepareMessage(msg: AnyRef): String = {
        // A `def`, so `msg.toString` runs only on the branches that need it. Tabs become four
        // non-breaking spaces because HTML would collapse ordinary whitespace.
        def plain: String =
            "<html>" + msg.toString
                .replace("\n", "<br>")
                .replace("\t", "&nbsp;&nbsp;&nbsp;&nbsp;") + "</html>"

        // XML nodes are emitted as markup rather than escaped text, so their tags render.
        // Whitespace runs collapse to one space and newlines do not become `<br>`.
        msg match {
            case xml: Node => xml match {
                // An `html` root already wraps itself, so it is not wrapped again. For example,
                // `<html><b>x</b>\n  y</html>` becomes `<html><b>x</b> y</html>`.
                case Elem(_, "html", _, _, child @ _*) => xml.toString().replaceAll("[\\n\\s]+", " ")
                case elem: Elem => "<html>" + elem.toString().replaceAll("[\\n\\s]+", " ") + "</html>"
                // Non-element nodes, such as text, take the plain path with `<br>` substitution.
                case _ => plain
            }
            case _ => plain
        }
    }

    /**
     * @param p Parent.
     * @return Owner frame for various dialogs.
     */
    private def owner(p: Component): Component = {
        // A null parent falls back to the manager frame, so every dialog has an owner.
        if (p != null) p else VisorGuiManager.frame()
    }

    /**
     * Common method for showing messages.
     *
     * @param parent Parent component.
     * @param title Dialog title.
     * @param msg Message text.
     * @param dlgType Dialog message type.
     */
    private def showMessage(@Nullable parent: Component, title: String, msg: AnyRef, dlgType: Int) {
        // `prepareMessage` calls `msg.toString`, so a null message has to be rejected before it
        // gets there.
        assert(msg != null)

        val optionPane = new JOptionPane(prepareMessage(msg), dlgType)

        val dlg = optionPane.createDialog(owner(parent), title)

        // TOOLKIT_MODAL blocks every window of the toolkit, not only the owner. The next call
        // therefore returns only after the dialog is dismissed.
        dlg.setModalityType(Dialog.ModalityType.TOOLKIT_MODAL)
        dlg.setVisible(true)
        dlg.dispose()
    }

    /**
     * Asking for confirmation.
     *
     * @param parent Parent component.
     * @param title Dialog title.
     * @param msg Message text.
     * @param dlgType Dialog message type.
     * @return `True` to confirm.
     */
    private def showConfirm(@Nullable parent: Component, @Nullable title: String, msg: AnyRef, dlgType: Int): Boolean = {
        assert(msg != null)

        val optionPane = new JOptionPane(prepareMessage(msg), dlgType, JOptionPane.YES_NO_OPTION)

        val dlg = optionPane.createDialog(owner(parent), title)

        dlg.setModalityType(Dialog.ModalityType.TOOLKIT_MODAL)
        dlg.setVisible(true)
        dlg.dispose()

        // Only an explicit Yes returns true. No, or closing the dialog without choosing, leaves
        // some other value and yields false.
        optionPane.getValue == JOptionPane.YES_OPTION
    }

    /**
     * Shows 'Do you want to do this?' message box with two (2) options:
     * Yes and No.
     *
     * @param parent Parent component for this dialog. Can be `null` - in that case
     *      parent window will be GUI manager empty top frame.
     * @param title Optional title for this dialog. If {{{null}}}, default title will be used.
     * @param question Question to ask.
     * @return User choice.
     */
    def ask(@Nullable parent: Component, @Nullable title: String = null, question: AnyRef): Boolean = {
        // A null title becomes "Visor". This differs from `confirm` only in the question icon.
        showConfirm(parent, VisorGuiUtils.coalesce(title, "Visor"), question, JOptionPane.QUESTION_MESSAGE)
    }

    /**
     * Shows 'confirmation' message box with two options:
     * Yes and No.
     *
     * @param parent Parent component for this dialog. Can be `null` - in that case
     *      parent window will be GUI manager empty top frame.
     * @param title Optional title for this dialog. If `null`, default title will be used.
     * @param question Question to ask.
     * @return User choice.
     */
    def confirm(@Nullable parent: Component, @Nullable title: String = null, question: AnyRef): Boolean = {
        showConfirm(parent, VisorGuiUtils.coalesce(title, "Visor"), question, JOptionPane.WARNING_MESSAGE)
    }

    /**
     * Shows 'OMG' error message for given error message and exception.
     *
     * @param parent Parent component for this dialog. Can be `null` - in that case
     *      parent window will be GUI manager empty top frame.
     * @param errMsg Error message. Cannot be `null`.
     * @param e Optional exception/error. Stack trace will be printed only in debug mode.
     */
    def omg(@Nullable parent: Component, errMsg: AnyRef, @Nullable e: Throwable = null) {
        assert(errMsg != null)

        // The stack trace goes to stderr in debug mode only, but logging below always happens.
        if (VisorDebug.DEBUG && e != null)
            e.printStackTrace()

        // Logged before the dialog because `showMessage` blocks until the user dismisses it.
        VisorLogger.omg(errMsg, e)

        showMessage(parent, "Error", errMsg, JOptionPane.ERROR_MESSAGE)
    }

    /**
     * Shows informational message box.
     *
     * @param parent Parent component for this dialog. Can be `null` - in that case
     *      parent window will be GUI manager empty top frame.
     * @param title Optional title for this dialog. If `null`, default title will be used.
     * @param infMsg Informational message. Cannot be `null`.
     */
    def fyi(@Nullable parent: Component, @Nullable title: String = null, infMsg: AnyRef) {
        // There is no null check here; the assertion in `showMessage` rejects a null message.
        showMessage(parent, VisorGuiUtils.coalesce(title, "Information"), infMsg, JOptionPane.INFORMATION_MESSAGE)
    }

    /**
     * Shows warning message box.
     *
     * @param parent Parent component for this dialog. Can be `null` - in that case
     *      parent window will be GUI manager empty top frame.
     * @param wrnMsg Warning message. Cannot be `null`.
     */
    def wtf(@Nullable parent: Component, wrnMsg: AnyRef) {
        showMessage(parent, "Warning", wrnMsg, JOptionPane.WARNING_MESSAGE)
    }
}
