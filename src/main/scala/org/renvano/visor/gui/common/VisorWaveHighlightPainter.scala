/*
 * Paints a wavy underline under a highlighted text range instead of the default filled background.
 * paint delegates to paintLayer without a view. paintLayer maps both offsets to screen rectangles,
 * joins them, and draws zigzag strokes just below the given baseline.
 */
package org.renvano.visor.gui.common

import java.awt._
import javax.swing.text._
import org.renvano.visor.utils.VisorDebug._

/**
 * Wavy underline painter.
 */
final class VisorWaveHighlightPainter(c: Color, private[this] val baseline: Int)
    extends DefaultHighlighter.DefaultHighlightPainter(c) {
    /** @inheritdoc */
    override def paint(g: Graphics, offs0: Int, offs1: Int, bounds: Shape, c: JTextComponent): Unit = {
        paintLayer(g, offs0, offs1, bounds, c, null)
    }

    /** @inheritdoc */
    override def paintLayer(g: Graphics, offs0: Int, offs1: Int, bounds: Shape, c: JTextComponent, v: View): Shape = {
        try {
            val mapper = c.getUI
            val p0 = mapper.modelToView(c, offs0)
            val p1 = mapper.modelToView(c, offs1)
            val r = p0.union(p1)

            g.setColor(getColor)

            // The wave sits one pixel under the baseline and spans rows by to by+2.
            val by = r.y + baseline + 1
            val bx0 = r.x
            val bx1 = (r.x + r.width) - 3

            var bx = bx0

            // Each 4-pixel step draws a rising stroke, then a falling one if room remains; for
            // example, r.x=10 and width=13 give bx1=20 and steps at 10, 14 and 18.
            while (bx <= bx1) {
                g.drawLine(bx, by + 2, bx + 2, by)

                if (bx + 2 <= bx1)
                    g.drawLine(bx + 3, by + 1, bx + 4, by + 2)

                bx += 4
            }

            r
        }
        catch {
            case e: BadLocationException =>
                printStackTrace(e)

                // Invalid offsets print the trace and return null, so no painted area is reported.
                null
        }
    }
}
