/*
 * Paints a one-pixel outline with a drop shadow along the bottom and right edges, and reports
 * insets that reserve exactly that space. paintBorder works on a copy of the Graphics and disposes
 * it, so its hints and colors never reach the caller. Both getBorderInsets overloads return the
 * same 1 and SHADOW_WIDTH margins so layout matches what is painted.
 */
package org.renvano.visor.gui.common.borders

import java.awt._
import javax.swing.border.LineBorder
import org.renvano.visor.gui.plaf.VisorPalette
import org.renvano.visor.gui.plaf.VisorTheme._

/**
 * Implements shadow border.
 *
 * @param brColor Border color.
 * @param shColor Shadow fill color.
 */
class VisorShadowBorder(
    val brColor: Color = VisorPalette.VERY_LIGHT_GRAY2,
    val shColor: Color = SHADOW_FILL_COLOR) extends LineBorder(brColor, 1, true) {
    /** */
    private[this] val SHADOW_WIDTH = 4

    // Both colors go straight into setColor in paintBorder, so neither may be null.
    assert(brColor != null)
    assert(shColor != null)

    override def paintBorder(c: Component, g: Graphics, x: Int, y: Int, w: Int, h: Int) {
        // Create a copy of the graphics object.
        val g2 = g.create.asInstanceOf[Graphics2D]

        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)

            // Draw border.
            g2.setStroke(new BasicStroke(1.0f))

            g2.setColor(brColor)
            // The outline is shrunk by SHADOW_WIDTH so the shadow strips fit inside the bounds;
            // with w = 100 the rectangle spans 96 pixels.
            g2.drawRect(x, y, w - SHADOW_WIDTH, h - SHADOW_WIDTH)

            // Fill shadow.
            g2.setColor(shColor)

            // Bottom strip starts at row h - 3 and right strip at column w - 3, just past the
            // outline; the oversized widths and heights are clipped by the component bounds.
            g2.fillRect(x + SHADOW_WIDTH, h - SHADOW_WIDTH + 1, w, h)
            g2.fillRect(w - SHADOW_WIDTH + 1, y + SHADOW_WIDTH, w, h - SHADOW_WIDTH)

            g2.setColor(c.getParent.getBackground)

            // Repaints the bottom-left and top-right corners in the parent's background so the
            // shadow looks offset; the component must have a parent here.
            g2.fillRect(x, h - SHADOW_WIDTH + 1, x + SHADOW_WIDTH, h)
            g2.fillRect(w - SHADOW_WIDTH + 1, y, w, y + SHADOW_WIDTH)
        }
        finally {
            g2.dispose()
        }
    }

    override def getBorderInsets(c: Component): Insets = new Insets(1, 1, SHADOW_WIDTH, SHADOW_WIDTH)

    /**
     * Fills the caller's Insets in place with the same values as the one-argument overload.
     */
    override def getBorderInsets(c: Component, insets: Insets): Insets = {
        insets.top = 1
        insets.left = 1
        insets.bottom = SHADOW_WIDTH
        insets.right = SHADOW_WIDTH

        insets
    }
}
