/*
 * Draws a fixed-size block of color. The minimum, preferred and maximum sizes are all w by h.
 * paintComponent fills the area inside the insets, outlines it in a half-darker shade, then calls
 * paintText so subclasses can draw on top.
 */
package org.renvano.visor.gui.common

import java.awt._
import javax.swing._
import org.renvano.visor.gui.plaf.VisorTheme
import org.renvano.visor.gui.VisorGuiUtils

/** 
 * GUI component that represents color as rectangle with optional tooltip.
 */
class VisorColorSwatch(val color: Color, w: Int, h: Int, tip: Option[String] = None) extends JComponent {
    assert(color != null)
    assert(w > 0)
    assert(h > 0)

    tip.foreach(setToolTipText(_))

    private val dim = new Dimension(w, h)
    val darker = VisorGuiUtils.darker(color, 0.5)
    
    setMinimumSize(dim)
    setPreferredSize(dim)
    setMaximumSize(dim)

    /**
     * This hook is empty here; it is called last with the inner bounds.
     */
    protected def paintText(g: Graphics2D, x: Int, y: Int, width: Int, height: Int) {}

    override def paintComponent(g: Graphics) {
        // A copy is painted on, so the color and stroke changes end with dispose and do not affect
        // the caller's graphics.
        val g2 = g.create().asInstanceOf[Graphics2D]

        try {
            g2.setColor(color)

            val ins = getInsets

            val x = ins.left
            val y = ins.top
            val w = getWidth - ins.left - ins.right
            val h = getHeight - ins.top - ins.bottom

            g2.fillRect(x, y, w, h)

            g2.setColor(darker)
            g2.setStroke(VisorTheme.STROKE_0_5)
            // The outline is drawn one pixel smaller so its right and bottom edges stay inside the
            // filled area.
            g2.drawRect(x, y, w - 1, h - 1)

            paintText(g2, x, y, w, h)
        }
        finally {
            g2.dispose()
        }
    }
}

/**
 * Companion object.
 */
object VisorColorSwatch {
    /**
     * Constructs new color swatch with given color and size.
     * 
     * @param c Color.
     * @param sz Swatch size.
     */
    def apply(c: Color, sz: Int) = { new VisorColorSwatch(c, sz, sz) }

    /**
     * Constructs new color swatch with given color, size and tooltip.
     *
     * @param c Color.
     * @param sz Swatch width and height.
     * @param tip Tooltip.
     */
    def apply(c: Color, sz: Int, tip: String) = { new VisorColorSwatch(c, sz, sz, Option(tip)) }
}
