package org.renvano.visor.gui.plaf

import java.awt.Dimension
import javax.swing.JComponent
import javax.swing.plaf.ComponentUI
import javax.swing.plaf.basic.BasicPasswordFieldUI

/**
 * Password field UI delegate.
 */
final class VisorPasswordFieldUI extends BasicPasswordFieldUI {
    override def getPreferredSize(c: JComponent): Dimension = {
        val d = super.getPreferredSize(c)
        
        // The base preferred height is raised to at least 22 pixels: 18 becomes 22, 26 stays 26.
        d.height = 22 max d.height
        
        d
    }
    
    override def getMinimumSize(c: JComponent): Dimension = {
        val d = super.getMinimumSize(c)
        
        // The minimum height gets the same 22-pixel floor, so the field is never laid out shorter
        // than that.
        d.height = 22 max d.height
        
        d
    }
}

/**
 * UI factory to plug into Java Swing so that it can pick this UI for our usage.
 */
object VisorPasswordFieldUI {
    def createUI(component: JComponent): ComponentUI = new VisorPasswordFieldUI
}
