/*
 * Highlights a span of text with a rectangle outlined in the border color and, if one is set,
 * filled with a background color. The area is taken from the component's UI mapping of the two
 * offsets, and both colors can be changed later so that the next paint uses them.
 */
package org.renvano.visor.gui.common

import java.awt._
import javax.swing.text._
import org.renvano.visor.utils.VisorDebug

/**
 * Border highlight painter for text components.
 */
final class VisorBorderHighlightPainter(
    private var border: Color,
    private var background: Option[Color] = None
) extends DefaultHighlighter.DefaultHighlightPainter(null) {
    override def paint(g: Graphics, offs0: Int, offs1: Int,
        bounds: Shape, c: JTextComponent) {
        paintLayer(g, offs0, offs1, bounds, c, null)
    }

    override def paintLayer(g: Graphics, offs0: Int, offs1: Int,
        bounds: Shape, c: JTextComponent, view: View) : Shape = {
        try {
            val mapper = c.getUI
            val p0 = mapper.modelToView(c, offs0)
            val p1 = mapper.modelToView(c, offs1)
            val r = p0.union(p1)

            if (background.isDefined) {
                g.setColor(background.get)
                // The fill is inset by one pixel on each side so it stays inside the outline; for
                // example, a 40x16 box is filled as 38x14 starting at (x+1, y+1).
                g.fillRect(r.x + 1, r.y + 1, r.width - 2, r.height - 2)
            }

            g.setColor(border)
            g.drawRect(r.x, r.y, r.width - 1, r.height - 1)

            r
        }
        catch {
            case e: BadLocationException =>
                VisorDebug.printStackTrace(e)

                // An offset the UI cannot map is logged, and null is returned instead of a painted
                // area.
                null
        }
    }

    /**
     * Change border color.
     *
     * @param c New border color.
     */
    def borderColor(c: Color) {
        border = c
    }

    /**
     * Change background color.
     *
     * @param c New background color or `None` to not set background color.
     */
    def background(c: Option[Color]) {
        background = c
    }
}
