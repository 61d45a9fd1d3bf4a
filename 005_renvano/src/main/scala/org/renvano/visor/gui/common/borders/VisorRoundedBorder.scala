/*
 * Paints a one-pixel, antialiased border with rounded corners around a component. The square
 * outline is drawn first in bgColor, then the rounded outline in fgColor, so the corner pixels
 * outside the arcs end up in the background color.
 */
package org.renvano.visor.gui.common.borders

import org.renvano.visor.gui.plaf.VisorTheme

import javax.swing.border.LineBorder
import java.awt._

/**
 * Line border with rounded corners: the rectangle is filled in with the background
 * color first, then the rounded outline is drawn over it in the foreground color.
 */
class VisorRoundedBorder(var fgColor: Color, var bgColor: Color) extends LineBorder(fgColor, 1, true) {
    override def paintBorder(c: Component, g: Graphics, x: Int, y: Int, w: Int, h: Int) {
        // Paints on a copy of the Graphics so the hint, stroke and color changes stay local; the
        // finally block disposes the copy even if drawing throws.
        val g2 = g.create.asInstanceOf[Graphics2D]

        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)

            g2.setStroke(VisorTheme.STROKE_1_0)

            g2.setColor(bgColor)
            g2.drawRect(x, y, w - 1, h - 1)

            g2.setColor(fgColor)
            // Using w - 1 and h - 1 keeps the one-pixel stroke inside the component's bounds; the
            // 6-pixel arcs round the corners.
            g2.drawRoundRect(x, y, w - 1, h - 1, 6, 6)
        }
        finally {
            g2.dispose()
        }
    }
}
