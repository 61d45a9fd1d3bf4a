package org.renvano.visor.gui.plaf

import javax.swing.{JComponent}
import javax.swing.plaf.ComponentUI

/**
 * Formatted text field UI.
 */
object VisorFormattedTextFieldUI {
    /**
     * Create UI.
     *
     * @param component Component
     * @return UI.
     */
    def createUI(component: JComponent): ComponentUI = {
        new VisorFormattedTextFieldUI
    }
}

/**
 * Formatted text field UI.
 */
class VisorFormattedTextFieldUI extends VisorTextFieldUI {
    /**
     * This prefix makes the UI read the FormattedTextField.* entries from UIManager defaults.
     */
    override protected def getPropertyPrefix() = "FormattedTextField"
}
