/*
 * Paints a one-pixel antialiased rounded outline, after first tracing the full square rectangle in
 * the background color to hide its corners.
 */
package org.renvano.visor.gui.common.borders

import java.awt._
import javax.swing.border.LineBorder

class VisorRoundedBorder(var fgColor: Color, var bgColor: Color) extends LineBorder(fgColor, 1, true) {
    override def paintBorder(c: Component, g: Graphics, x: Int, y: Int, w: Int, h: Int): Unit = {
        // A copy keeps the hint, stroke and colors from reaching the caller's Graphics; the
        // finally block disposes it.
        val g2 = g.create().asInstanceOf[Graphics2D]

        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g2.setStroke(new BasicStroke(1f))

            // Cover the square corners with the background color before drawing the rounded outline.
            g2.setColor(bgColor)
            g2.drawRect(x, y, w - 1, h - 1)

            g2.setColor(fgColor)
            // Subtracting one keeps the stroke inside the painted bounds.
            g2.drawRoundRect(x, y, w - 1, h - 1, 6, 6)
        }
        finally {
            g2.dispose()
        }
    }
}
