package org.renvano.visor.gui.common

import java.awt.{Graphics2D, Graphics, Dimension, Color}
import javax.swing._

import org.renvano.visor.gui.VisorGuiUtils
import org.renvano.visor.gui.plaf.VisorTheme._

/**
 * ==Overview==
 * Color swatch component.
 *
 * ==Usage==
 * Color swatch component and its derivatives should be used as value renderer in tables and trees.
 *
 * ==Example==
 * {{{
 * VisorColorSwatch(c, 16)
 * }}}
 * creates swatch component with given color.
 *
 * @param color Swatch color.
 * @param w Swatch width.
 * @param h Swatch height.
 * @param tip Tooltip text.
 */
class VisorColorSwatch(
    protected val color: Color,
    w: Int,
    h: Int,
    tip: Option[String] = None
) extends JComponent {
    assert(color != null)
    assert(w > 0)
    assert(h > 0)

    tip.foreach(setToolTipText(_))

    private[this] val dim = new Dimension(w, h)

    /**
     * Outline colour, derived once from the fill colour.
     */
    protected val darker = VisorGuiUtils.darker(color, 0.5)

    // Minimum, preferred and maximum sizes are equal, so layouts never stretch or shrink the
    // swatch.
    setMinimumSize(dim)
    setPreferredSize(dim)
    setMaximumSize(dim)

    /**
     * @param g Graphic context.
     * @param x X position.
     * @param y Y position.
     * @param w Width.
     * @param h Height.
     */
    protected def paintText(g: Graphics2D, x: Int, y: Int, w: Int, h: Int) {}

    /**
     * @param g Graphic context.
     */
    override def paintComponent(g: Graphics) {
        // Painting on a copy keeps colour and stroke changes out of the caller's context; finally
        // disposes it even if painting throws.
        val g2 = g.create().asInstanceOf[Graphics2D]

        try {
            g2.setColor(color)

            val ins = getInsets

            val x = ins.left
            val y = ins.top
            // Area inside the insets, e.g. width 16 with 1-pixel side insets gives 14.
            val w = getWidth - ins.left - ins.right
            val h = getHeight - ins.top - ins.bottom

            g2.fillRect(x, y, w, h)

            g2.setColor(darker)
            g2.setStroke(STROKE_0_5)

            // drawRect covers w + 1 pixels, so w - 1 keeps the outline inside the filled area.
            g2.drawRect(x, y, w - 1, h - 1)

            paintText(g2, x, y, w, h)
        }
        finally {
            g2.dispose()
        }
    }
}

/**
 * Factory companion object.
 */
object VisorColorSwatch {
    /**
     * Creates new instance of [[VisorColorSwatch]] with given parameters.
     *
     * @param c Swatch color.
     * @param sz Swatch size.
     */
    def apply(c: Color, sz: Int): VisorColorSwatch = {
        new VisorColorSwatch(c, sz, sz, None)
    }

    /**
     * Creates new instance of [[VisorColorSwatch]] with given parameters.
     *
     * @param c Swatch color.
     * @param sz Swatch size.
     * @param tip Tooltip text.
     */
    def apply(c: Color, sz: Int, tip: String): VisorColorSwatch = {
        new VisorColorSwatch(c, sz, sz, Option(tip))
    }
}
