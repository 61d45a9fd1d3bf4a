package org.renvano.visor.gui.msgbox

import com.jidesoft.dialog._
import java.awt.{Component, Dialog}
import java.awt.event._
import javax.swing._
import javax.swing.JOptionPane._

import org.renvano.visor.gui.common.VisorAction
import org.renvano.visor.gui.common.VisorButton
import org.renvano.visor.gui.log.VisorLogger
import org.renvano.visor.gui.{VisorGuiUtils, VisorGuiManager}
import org.renvano.visor.utils._
import org.jetbrains.annotations.Nullable
import VisorGuiUtils._

import scala.xml._

/**
 * Visor message box utilities.
 */
object VisorMessageBox {
    /**
     * Gets owner for message box with given parent component.
     *
     * @param p Parent component.
     */
    private def owner(p: Component) = if (p == null) VisorGuiManager.frame else p

    /**
     * Prepares message to show in message box.
     *
     * @param msg Message.
     * @return Prepared HTML text.
     */
    private def prepareMessage(msg: AnyRef): String = {
        msg match {
            case n @ Elem(_, "html", _, _, _*) =>
                n.toString.replaceAll("[\\n\\s]+", " ")

            case e: Elem =>
                VisorGuiUtils.xmlElementToString(<html>{e}</html>).replaceAll("[\\n\\s]+", " ")

            case _ =>
                val s = msg.toString

                // If message is already HTML, use it as is.
                if (s.indexOf("<html>") >= 0)
                    s
                else
                    VisorGuiUtils.xmlElementToString(
                        <html>
                            {xml.Unparsed(s.replace("\n", "<br>").replace("\t", "&nbsp;&nbsp;&nbsp;&nbsp;"))}
                        </html>
                    )
        }
    }

    /**
     * Shows message box.
     *
     * @param parent Parent component.
     * @param title Title.
     * @param msg Message.
     * @param dlgType Dialog type.
     * @param e Optional exception.
     */
    private def showMessage(
        @Nullable parent: Component,
        title: String,
        msg: AnyRef,
        dlgType: Int,
        e: Throwable = null) {
        assert(msg != null)

        val optionPane = new JideOptionPane(prepareMessage(msg), dlgType) {
            if (e != null) {
                setDetails(e)
                updateUI()
            }
        }

        val dlg: JDialog = optionPane.createDialog(owner(parent), title)

        dlg.setModalityType(Dialog.ModalityType.TOOLKIT_MODAL)

        dlg.setVisible(true)
        dlg.dispose()
    }

    /**
     * Shows confirmation message box.
     *
     * @param parent Parent component.
     * @param title Title.
     * @param msg Message.
     * @param dlgType Dialog type.
     */
    private def showConfirm(@Nullable parent: Component, @Nullable title: String, msg: AnyRef, dlgType: Int): Boolean = {
        assert(msg != null)

        val optionPane = new JOptionPane(prepareMessage(msg), dlgType, YES_NO_OPTION)

        val dlg: JDialog = optionPane.createDialog(owner(parent), title)

        dlg.setModalityType(Dialog.ModalityType.TOOLKIT_MODAL)

        dlg.setVisible(true)
        dlg.dispose()

        optionPane.getValue == YES_OPTION
    }

    /**
     * Shows question box.
     *
     * @param parent Parent component.
     * @param title Message box title.
     * @param question Question to ask user.
     */
    def ask(@Nullable parent: Component, @Nullable title: String = null, question: AnyRef) =
        showConfirm(parent, coalesce(title, "Visor"), question, QUESTION_MESSAGE)

    /**
     * Shows confirmation box.
     *
     * @param parent Parent component or `null`.
     * @param title Message box title.
     * @param question Question to ask user.
     */
    def confirm(@Nullable parent: Component, @Nullable title: String = null, question: AnyRef) =
        showConfirm(parent, coalesce(title, "Visor"), question, WARNING_MESSAGE)

    /**
     * Shows confirmation message box with customizable buttons.
     *
     * @param parent Parent component.
     * @param title Message box title.
     * @param question Question to ask user.
     * @param options Sequence of options to represent as buttons.
     */
    def customConfirm(@Nullable parent: Component, @Nullable title: String = null, question: AnyRef,
        @Nullable options: Seq[VisorOptionButtonInfo] = null): AnyRef = {
        assert(question != null)

        val optionPane = new JOptionPane(prepareMessage(question), WARNING_MESSAGE, YES_NO_CANCEL_OPTION)

        // Without options the option pane keeps its default buttons.
        val opts = if (options == null) null else options.map(opt => {
            val btn = VisorButton(VisorAction(opt.text, body = (_: ActionEvent) => {
                optionPane.setValue(opt.value)

                optionPane.setVisible(false)
            }))

            btn.setMnemonic(opt.mnemonic)

            btn
        }).toArray[AnyRef]

        optionPane.setOptions(opts)

        val dlg = optionPane.createDialog(owner(parent), coalesce(title, "Visor"))

        dlg.setModalityType(Dialog.ModalityType.TOOLKIT_MODAL)

        dlg.setVisible(true)
        dlg.dispose()

        optionPane.getValue
    }

    /**
     * Shows error message box.
     *
     * @param parent Parent component.
     * @param errMsg Error message.
     * @param e Optional error.
     * @param log Flag indicating whether or not this message should be logged.
     */
    def omg(@Nullable parent: Component, errMsg: AnyRef, @Nullable e: Throwable = null, log: Boolean = true) {
        assert(errMsg != null)

        if (e != null)
            VisorDebug.printStackTrace(e)

        if (log)
            VisorLogger.omg(errMsg, e)

        showMessage(parent, "Error", errMsg, ERROR_MESSAGE, e)
    }

    /**
     * Shows info message box.
     *
     * @param parent Parent component.
     * @param title Optional title.
     * @param infMsg Info message.
     */
    def fyi(@Nullable parent: Component, @Nullable title: String = null, infMsg: AnyRef) =
        showMessage(parent, coalesce(title, "Information"), infMsg, INFORMATION_MESSAGE)

    /**
     * Shows warning message box.
     *
     * @param parent Parent component.
     * @param wrnMsg Warning message.
     * @param log Flag indicating whether or not this message should be logged.
     */
    def wtf(@Nullable parent: Component, wrnMsg: AnyRef, log: Boolean = false) {
        if (log)
            VisorLogger.wtf(wrnMsg)

        showMessage(parent, "Warning", wrnMsg, WARNING_MESSAGE)
    }
}
