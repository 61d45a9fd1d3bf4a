/*
 * Paints a fixed-size rectangle filled with one color and outlined in a half-darkened shade of it,
 * with an optional tooltip. The factories build square swatches, and subclasses can override
 * paintText to draw over the fill after the outline.
 */
package org.renvano.visor.gui.common

import java.awt._

import org.renvano.visor.gui.VisorGuiUtils
import org.renvano.visor.gui.plaf.VisorTheme._
import javax.swing._

/**
 * Color swatch component.
 */
object VisorColorSwatch {
    /**
     * Creates color swatch with given color and size.
     * 
     * @param c Color to display.
     * @param sz Swatch size.
     */
    def apply(c: Color, sz: Int): VisorColorSwatch = new VisorColorSwatch(c, sz, sz)
    
    /**
     * Creates color swatch with given color and size.
     * 
     * @param c Color to display.
     * @param sz Swatch size.
     * @param tip Tooltip.
     */
    def apply(c: Color, sz: Int, tip: String): VisorColorSwatch =
        new VisorColorSwatch(c, sz, sz, Option(tip))
}

/**
 * Color swatch component.
 *
 * @param color Color to display.
 * @param w With of component.
 * @param h Height of component.
 */
class VisorColorSwatch(protected val color: Color, w: Int, h: Int, tip: Option[String] = None) extends JComponent {
    assert(color != null)
    assert(w > 0)
    assert(h > 0)

    tip.foreach(setToolTipText(_))

    private[this] val dim = new Dimension(w, h)

    /**
     * Extension point for custom swatch painting.
     *
     * @param g Graphics.
     * @param x X coordinate of painter area.
     * @param y Y coordinate of painter area.
     * @param w Width of painter area.
     * @param h Height of painter area.
     */
    protected def paintText(g: Graphics2D, x: Int, y: Int, w: Int, h: Int) {
        // No-op.
    }

    protected val darker = VisorGuiUtils.darker(color, 0.5)

    // The minimum, preferred and maximum sizes share one Dimension, so layouts keep the swatch at
    // exactly w by h.
    setMinimumSize(dim)
    setPreferredSize(dim)
    setMaximumSize(dim)

    /**
     * @param g Graphics.
     */
    override def paintComponent(g: Graphics) {
        // Painting works on a copy of the Graphics so the color and stroke changes don't leak into
        // other painting; the finally disposes of the copy even if paintText throws.
        val g2 = g.create().asInstanceOf[Graphics2D]

        try {
            g2.setColor(color)

            val ins = getInsets

            val x = ins.left
            val y = ins.top
            // The painted area leaves out the insets, so a 16 by 16 swatch with 1-pixel insets
            // fills a 14 by 14 area at (1,1).
            val w = getWidth - ins.left - ins.right
            val h = getHeight - ins.top - ins.bottom

            g2.fillRect(x, y, w, h)

            g2.setColor(darker)
            g2.setStroke(STROKE_0_5)
            // The outline is one pixel smaller, so its right and bottom edges stay inside the
            // filled area.
            g2.drawRect(x, y, w - 1, h - 1)

            paintText(g2, x, y, w, h)
        }
        finally {
            g2.dispose()
        }
    }
}
