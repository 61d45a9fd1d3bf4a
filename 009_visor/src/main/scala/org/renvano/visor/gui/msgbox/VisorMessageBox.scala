package org.renvano.visor.gui.msgbox

import org.renvano.visor.utils.VisorDebug._
import org.renvano.visor.gui.log.VisorLogger
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.VisorGuiManager
import javax.swing.JOptionPane._
import java.awt.{Component, Dialog}
import org.jetbrains.annotations.Nullable
import javax.swing.JOptionPane
import javax.swing.JDialog
import scala.xml.Elem

/**
 * Message box.
 */
object VisorMessageBox {
    /**
     * Warning message box.
     *
     * @param parent Component to appear over.
     * @param wrnMsg Message string.
     */
    def wtf(@Nullable parent: Component, wrnMsg: Any) {
        showMessage(parent, "Warning", wrnMsg, WARNING_MESSAGE)
    }
    
    /**
     * Information message box.
     *
     * @param parent Component to appear over.
     * @param title Optional title.
     * @param infMsg Message string.
     */
    def fyi(@Nullable parent: Component, @Nullable title: String = null, infMsg: Any) {
        showMessage(parent, coalesce(title, "Information"), infMsg, INFORMATION_MESSAGE)
    }
    
    /**
     * Error message box.
     *
     * @param parent Component to appear over.
     * @param errMsg Message string.
     * @param e Optional error.
     */
    def omg(@Nullable parent: Component, errMsg: Any, @Nullable e: Throwable = null) {
        assert(errMsg != null)
    
        if (DEBUG && e != null)
            e.printStackTrace()
    
        VisorLogger.omg(errMsg, e)
    
        showMessage(parent, "Error", errMsg, ERROR_MESSAGE)
    }
    
    /**
     * Confirm message box.
     *
     * @param parent Component to appear over.
     * @param title Optional title.
     * @param question Message string.
     */
    def confirm(@Nullable parent: Component, @Nullable title: String = null, question: Any): Boolean = {
        showConfirm(parent, coalesce(title, "Visor"), question, WARNING_MESSAGE)
    }
    
    /**
     * Question message box.
     *
     * @param parent Component to appear over.
     * @param title Optional title.
     * @param question Message string.
     */
    def ask(@Nullable parent: Component, @Nullable title: String = null, question: Any): Boolean = {
        showConfirm(parent, coalesce(title, "Visor"), question, QUESTION_MESSAGE)
    }
    
    /**
     * @param p Component to check.
     */
    private def owner(p: Component): Component = if (p == null) VisorGuiManager.frame else p
    
    private def prepareMessage(msg: Any): String = {
        msg match {
            case e: Elem ⇒ <html>{e}</html>.toString().replaceAll("[\\n\\s]+", " ")
            case _ ⇒ "<html>" + msg.toString
                .replace("\n", "<br>")
                .replace("\t", "&nbsp;&nbsp;&nbsp;&nbsp;") + "</html>"
        }
    }
    
    /**
     *
     * @param parent Component to appear over.
     * @param title Optional title.
     * @param msg Message.
     * @param typ Message box type.
     */
    private def showMessage(@Nullable parent: Component, title: String, msg: Any, typ: Int) {
        assert(msg != null)
    
        val optionPane = new JOptionPane(prepareMessage(msg), typ)
        
        val dlg = optionPane.createDialog(owner(parent), title)
    
        dlg.setModalityType(Dialog.ModalityType.TOOLKIT_MODAL)
    
        dlg.setVisible(true)
        dlg.dispose()
    }
    
    /**
     *
     * @param parent Component to appear over.
     * @param title Optional title.
     * @param msg Message.
     * @param typ Message box type.
     */
    private def showConfirm(@Nullable parent: Component, @Nullable title: String, msg: Any, typ: Int): Boolean = {
        assert(msg != null)
    
        val optionPane = new JOptionPane(prepareMessage(msg), typ, YES_NO_OPTION)
        
        val dlg: JDialog = optionPane.createDialog(owner(parent), title)
    
        dlg.setModalityType(Dialog.ModalityType.TOOLKIT_MODAL)
    
        dlg.setVisible(true)
        dlg.dispose()
    
        optionPane.getValue == YES_OPTION
    }
}
