/*
 * Paints a fixed-size block of one colour with a thin outline in the same colour darkened by 0.5.
 * Subclasses can override paintText to draw on top within the area inside the insets. The
 * companion builds square swatches.
 */
package org.renvano.visor.gui.common

import java.awt._
import javax.swing.JComponent
import org.renvano.visor.gui.VisorGuiUtils
import org.renvano.visor.gui.plaf.VisorTheme

/**
 * Color swatch component.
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

    setMinimumSize(dim)
    setPreferredSize(dim)
    // Setting the same minimum, preferred and maximum size keeps layouts from stretching or
    // shrinking the swatch.
    setMaximumSize(dim)

    protected val darker = VisorGuiUtils.darker(color, 0.5)

    protected def paintText(g: Graphics2D, x: Int, y: Int, w: Int, h: Int) {}

    override def paintComponent(g: Graphics) {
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
            // The outline is one pixel smaller than the fill, so it stays inside it; with w = 16
            // it spans x to x + 15.
            g2.drawRect(x, y, w - 1, h - 1)

            paintText(g2, x, y, w, h)
        }
        finally {
            g2.dispose()
        }
    }
}

object VisorColorSwatch {
    def apply(c: Color, sz: Int) = new VisorColorSwatch(c, sz, sz)

    /**
     * Option(tip) turns a null tip into None, so no tooltip is set.
     */
    def apply(c: Color, sz: Int, tip: String) = new VisorColorSwatch(c, sz, sz, Option(tip))
}
