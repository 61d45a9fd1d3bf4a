/*
 * Paints a one-pixel border with rounded corners on a disposable copy of the graphics. A square
 * rectangle in bgColor is drawn first to cover the corners, then a rounded outline in fgColor goes
 * over it.
 */
package org.renvano.visor.gui.common.borders

import java.awt._

import javax.swing.border._
import org.renvano.visor.gui.plaf.VisorTheme._

/**
 * Border with rounded corners.
 */
class VisorRoundedBorder(var fgColor: Color, var bgColor: Color) extends LineBorder(fgColor, 1, true) {
    override def paintBorder(c: Component, g: Graphics, x: Int, y: Int, w: Int, h: Int) {
        val g2 = g.create().asInstanceOf[Graphics2D]
    
        try {
            addDefaultRenderingHints(g2)
    
            g2.setStroke(STROKE_1_0)
    
            g2.setColor(bgColor)
            g2.drawRect(x, y, w - 1, h - 1)
    
            g2.setColor(fgColor)
            g2.drawRoundRect(x, y, w - 1, h - 1, 6, 6)
        }
        finally {
            g2.dispose()
        }
    }
}
