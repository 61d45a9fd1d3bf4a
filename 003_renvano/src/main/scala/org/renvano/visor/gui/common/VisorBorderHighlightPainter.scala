/*
 * Paints a text highlight as a one-pixel rectangle around the span between two offsets, optionally
 * filled with a background colour; both colours can be changed after construction.
 */
package org.renvano.visor.gui.common

import javax.swing.text._

import org.renvano.visor.utils.VisorDebug

import java.awt._

/**
 * Painter that draws line border around view.
 */
final class VisorBorderHighlightPainter(
    private[this] var border: Color,
    private[this] var background: Option[Color] = None
) extends DefaultHighlighter.DefaultHighlightPainter(null) {
    override def paint(g: Graphics, offs0: Int, offs1: Int, bounds: Shape, c: JTextComponent) {
        // A null view is passed because paintLayer maps the offsets itself and never uses the
        // view.
        paintLayer(g, offs0, offs1, bounds, c, null)
    }

    override def paintLayer(g: Graphics, offs0: Int, offs1: Int, bounds: Shape, c: JTextComponent, view: View): Shape = {
        try {
            val mapper = c.getUI
            val p0 = mapper.modelToView(c, offs0)
            val p1 = mapper.modelToView(c, offs1)
            // The two caret rectangles are unioned to cover the span. For example, x=10 and x=50
            // with width 1 give a rectangle starting at x=10 with width 41; the fill is inset by
            // one pixel on each side.
            val r = p0.union(p1)

            if (background.isDefined) {
                g.setColor(background.get)
                g.fillRect(r.x + 1, r.y + 1, r.width - 2, r.height - 2)
            }

            g.setColor(border)
            g.drawRect(r.x, r.y, r.width - 1, r.height - 1)

            r
        }
        catch {
            case e: BadLocationException =>
                VisorDebug.printStackTrace(e)
                // Offsets that cannot be mapped are logged, and nothing is painted.
                null
        }
    }

    def borderColor(c: Color) {
        border = c
    }

    def background(c: Option[Color]) {
        background = c
    }
}
