package org.renvano.visor.gui.common.borders

import java.awt._
import javax.swing._
import border._
import org.renvano.visor.gui.plaf.VisorTheme

/**
 * ==Overview==
 * Line border with a drop shadow.
 *
 * ==Usage==
 * {{{
 * new TitledBorder(new VisorShadowBorder, ...)
 * }}}
 */
class VisorShadowBorder(
    val brColor: Color = VisorTheme.SHADOW_BORDER_COLOR,
    val shColor: Color = VisorTheme.SHADOW_FILL_COLOR
) extends LineBorder(brColor, 1, true) {
    assert(brColor != null)
    assert(shColor != null)

    /** Width of the shadow in pixels. */
    private[this] val SHADOW_WIDTH = 4

    /**
     * Paint the shadow border.
     */
    override def paintBorder(c: Component, g: Graphics, x: Int, y: Int, w: Int, h: Int) {
        // Paint on a copy so the hint, stroke and color changes don't leak into the caller's
        // Graphics. The copy is disposed in finally.
        val g2 = g.create.asInstanceOf[Graphics2D]

        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)

            g2.setStroke(new BasicStroke(1))

            g2.setColor(brColor)
            // The outline is shrunk by SHADOW_WIDTH to leave a band on the right and bottom for
            // the shadow. For example, with w = 100 the outline ends 4 px short of the right edge.
            g2.drawRect(x, y, w - SHADOW_WIDTH, h - SHADOW_WIDTH)

            g2.setColor(shColor)
            g2.fillRect(x + SHADOW_WIDTH, h - SHADOW_WIDTH + 1, w, h)
            g2.fillRect(w - SHADOW_WIDTH + 1, y + SHADOW_WIDTH, w, h - SHADOW_WIDTH)

            // Repaint the two outer corners of the shadow band with the parent's background, so
            // the shadow looks offset from the box.
            g2.setColor(c.getParent.getBackground)
            g2.fillRect(x, h - SHADOW_WIDTH + 1, x + SHADOW_WIDTH, h)
            g2.fillRect(w - SHADOW_WIDTH + 1, y, w, y + SHADOW_WIDTH)
        }
        finally {
            g2.dispose()
        }
    }

    /**
     * Get inner insets of the border.
     */
    override def getBorderInsets(c: Component): Insets = {
        // These must match what paintBorder draws: 1 px of line at top and left, and the shadow
        // band at bottom and right.
        new Insets(1, 1, SHADOW_WIDTH, SHADOW_WIDTH)
    }

    /**
     * Reinitialize the insets parameter with this border's current insets.
     */
    override def getBorderInsets(c: Component, insets: Insets): Insets = {
        insets.top = 1
        insets.left = 1
        insets.bottom = SHADOW_WIDTH
        insets.right = SHADOW_WIDTH

        insets
    }
}
