/*
 * Password field UI delegate that keeps the basic password rendering but makes its preferred and
 * minimum heights at least 22 pixels; Swing gets instances through the companion createUI factory.
 */
package org.renvano.visor.gui.plaf

import javax.swing._
import javax.swing.plaf._
import javax.swing.plaf.basic.BasicPasswordFieldUI

/**
 * UI for password field.
 *
 * @see javax.swing.plaf.basic.BasicPasswordFieldUI
 */
final class VisorPasswordFieldUI extends BasicPasswordFieldUI {
    override def getPreferredSize(c: JComponent) = {
        val d = super.getPreferredSize(c)

        // A taller superclass height is kept: 18 becomes 22, while 25 stays 25.
        d.height = VisorTheme.MIN_TEXT_FIELD_HEIGHT max d.height

        d
    }

    override def getMinimumSize(c: JComponent) = {
        val d = super.getMinimumSize(c)

        d.height = VisorTheme.MIN_TEXT_FIELD_HEIGHT max d.height

        d
    }
}

/**
 * Factory used by Swing to create the password field UI delegate.
 */
object VisorPasswordFieldUI {
    def createUI(component: JComponent): ComponentUI = new VisorPasswordFieldUI
}
