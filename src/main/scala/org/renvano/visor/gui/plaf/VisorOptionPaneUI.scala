package org.renvano.visor.gui.plaf

import com.jidesoft.dialog.JideOptionPane
import com.jidesoft.swing.JideSwingUtilities
import javax.swing.JComponent
import javax.swing.plaf.basic.BasicOptionPaneUI
import javax.swing.plaf.ComponentUI
import java.awt.event.ActionEvent
import org.renvano.visor.gui.common.{VisorButton, VisorAction}
import org.renvano.visor.gui.log.VisorLogExceptionDialog
import org.renvano.visor.gui.VisorGuiUtils._

/**
 * UI for Visor option pane which allows to show exception message and stack trace.
 */
class VisorOptionPaneUI extends BasicOptionPaneUI {
    private[this] val showAct = VisorAction("Details", 
        <html><b>Show</b> Exception Message And Stack Trace</html>, "text") {
        (ae: ActionEvent) => {
            VisorLogExceptionDialog.openFor(exception,
                JideSwingUtilities.getWindowForComponent(optionPane))
        }
    }

    override def getButtons(): Array[AnyRef] = {
        addDetailsButton(super.getButtons)
    }
    
    protected def addDetailsButton(options: Array[AnyRef]): Array[AnyRef] =
        if (exception == null)
            options
        else {
            val newOptions = new Array[AnyRef](options.length + 1)
            
            System.arraycopy(options, 0, newOptions, 0, options.length)
            
            newOptions(newOptions.length - 1) = VisorButton(showAct)
            
            newOptions
        }
    
    private def exception(): Throwable = optionPane match {
        case pane: JideOptionPane => pane.getDetails match {
            case e: Throwable => e
            case _ => null
        }
        case _ => null
    }
}

/**
 * UI factory to plug into Java Swing so that it can pick this UI for our usage.
 */
object VisorOptionPaneUI {
    def createUI(x: JComponent): ComponentUI =
        new VisorOptionPaneUI()
}
