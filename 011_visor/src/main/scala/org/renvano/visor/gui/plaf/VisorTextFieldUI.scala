package org.renvano.visor.gui.plaf

import java.awt.Dimension
import javax.swing.plaf.metal.MetalTextFieldUI
import javax.swing.plaf.ComponentUI
import javax.swing.JComponent

/**
 * Simple UI for text input.
 */
class VisorTextFieldUI extends MetalTextFieldUI {
    override def getPreferredSize(c: JComponent) = {
        val d = super.getPreferredSize(c)

        // Raises the preferred height to at least 22 pixels; taller heights from the Metal UI are
        // kept, so 18 becomes 22 and 30 stays 30.
        d.height = 22 max d.height

        d
    }

    override def getMinimumSize(c: JComponent) = {
        val d = super.getMinimumSize(c)

        // The same floor applies here, so layouts cannot shrink the field below 22 pixels.
        d.height = 22 max d.height

        d
    }
}

/**
 * Companion object.
 */
object VisorTextFieldUI {
    /**
     * Creates UI.
     * @param component Component to render.
     * @return UI.
     */
    def createUI(component: JComponent): ComponentUI = {
        // Returns a new instance on every call, and the component argument is not used.
        new VisorTextFieldUI
    }
}
