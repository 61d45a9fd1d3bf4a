/*
 * Metal text field UI delegate that makes its preferred and minimum heights at least 22 pixels;
 * Swing gets instances through the companion createUI factory.
 */
package org.renvano.visor.gui.plaf

import javax.swing._
import javax.swing.plaf._
import javax.swing.plaf.metal.MetalTextFieldUI

/**
 * UI for text field.
 *
 * @see javax.swing.plaf.basic.BasicTextFieldUI
 */
class VisorTextFieldUI extends MetalTextFieldUI {
    /** @inheritdoc */
    override def getPreferredSize(c: JComponent) = {
        val d = super.getPreferredSize(c)

        d.height = VisorTheme.MIN_TEXT_FIELD_HEIGHT max d.height

        d
    }

    /** @inheritdoc */
    override def getMinimumSize(c: JComponent) = {
        val d = super.getMinimumSize(c)

        // Only ever raises the height, never lowers it: a 20-pixel minimum becomes 22, and 30
        // stays 30.
        d.height = VisorTheme.MIN_TEXT_FIELD_HEIGHT max d.height

        d
    }
}

/**
 * Factory used by Swing to create the text field UI delegate.
 */
object VisorTextFieldUI {
    def createUI(component: JComponent): ComponentUI = new VisorTextFieldUI
}
