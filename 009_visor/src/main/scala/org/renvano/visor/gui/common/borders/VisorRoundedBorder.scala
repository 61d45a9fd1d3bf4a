/*
 * Paints a one-pixel border: a square outline in the background color, then an antialiased rounded
 * outline with 6-pixel arcs in the foreground color over it, so the corner pixels outside the
 * curve show bgColor.
 */
package org.renvano.visor.gui.common.borders

import java.awt._
import javax.swing.border._

import org.renvano.visor.gui.plaf.VisorTheme._

/**
 * Rounded border with custom colors.
 */
class VisorRoundedBorder(var fgColor: Color, var bgColor: Color) extends LineBorder(fgColor, 1, true) {
    override def paintBorder(c: Component, g: Graphics, x: Int, y: Int, w: Int, h: Int) {
        // Drawing happens on a copy so the hint, stroke and color changes stay off the caller's
        // Graphics; the finally block disposes the copy.
        val g2 = g.create.asInstanceOf[Graphics2D]

        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)

            g2.setStroke(STROKE_1_0)

            g2.setColor(bgColor)
            // The width and height are reduced by one because the outline spans width plus one
            // pixels.
            g2.drawRect(x, y, w - 1, h - 1)

            g2.setColor(fgColor)
            g2.drawRoundRect(x, y, w - 1, h - 1, 6, 6)
        }
        finally {
            g2.dispose()
        }
    }
}
