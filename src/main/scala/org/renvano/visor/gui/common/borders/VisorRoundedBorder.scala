/*
 * Draws a one-pixel border by first painting a square outline in bgColor and then a rounded
 * outline in fgColor. The square corners left outside the curve therefore show the background
 * color.
 */
package org.renvano.visor.gui.common.borders

import java.awt.{Graphics2D, Color, Graphics, Component}
import javax.swing.border.LineBorder
import org.renvano.visor.gui.plaf.VisorTheme

class VisorRoundedBorder  (var fgColor: Color, var bgColor: Color) extends LineBorder(fgColor, 1, true) {
    override def paintBorder(c: Component, g: Graphics, x: Int, y: Int, w: Int, h: Int) {
        // Drawing on a copy keeps hint, stroke and color changes off the caller's Graphics;
        // finally always disposes the copy.
        val g2 = g.create().asInstanceOf[Graphics2D]

        try {
            VisorTheme.addDefaultRenderingHints(g2)

            g2.setStroke(VisorTheme.STROKE_1_0)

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
