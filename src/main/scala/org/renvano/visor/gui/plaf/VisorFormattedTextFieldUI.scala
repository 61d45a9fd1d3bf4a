/*
 * Formatted text fields reuse the project's text field UI.
 */
package org.renvano.visor.gui.plaf

import javax.swing._
import javax.swing.plaf._

object VisorFormattedTextFieldUI {
    def createUI(component: JComponent): ComponentUI = new VisorFormattedTextFieldUI
}

class VisorFormattedTextFieldUI extends VisorTextFieldUI {
    /**
     * The prefix makes UI defaults come from "FormattedTextField" keys rather than the text field
     * ones.
     */
    override def getPropertyPrefix(): String = "FormattedTextField"
}
