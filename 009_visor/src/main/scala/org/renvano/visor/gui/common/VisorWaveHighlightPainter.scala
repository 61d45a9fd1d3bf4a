/*
 * Paints a wavy underline beneath a text highlight. It maps the start and end offsets to view
 * rectangles, joins them, and draws a zigzag along a line baseline pixels below the top of that
 * area.
 */
package org.renvano.visor.gui.common

import java.awt._
import javax.swing.text._

import org.renvano.visor.utils.VisorDebug

/**
 * Wave highlight painter
 *
 * @param c Wave color.
 * @param baseline Vertical offset of the wave line.
 */
final class VisorWaveHighlightPainter(c: Color, baseline: Int) extends DefaultHighlighter.DefaultHighlightPainter(c) {
    /** @inheritdoc */
    override def paint(g: Graphics, offs0: Int, offs1: Int, bounds: Shape, c: JTextComponent) {
        paintLayer(g, offs0, offs1, bounds, c, null)
    }

    /** @inheritdoc */
    override def paintLayer(g: Graphics, offs0: Int, offs1: Int, bounds: Shape, c: JTextComponent, v: View): Shape = {
        try {
            // Local coordinates of highlighted text.
            val mapper = c.getUI

            // Offsets outside the document make modelToView throw BadLocationException, which the
            // catch below handles.
            val p0 = mapper.modelToView(c, offs0)
            val p1 = mapper.modelToView(c, offs1)

            // Bounding rectangle that covers the whole highlight (can be several lines high).
            val r = p0.union(p1)

            g.setColor(getColor)

            val waveY = r.y + baseline + 1 // Wave line Y coordinate.
            // Example: with r.x = 10 and width 13, endX is 20. Steps at x 10, 14 and 18 each draw
            // a rising and a falling stroke, and the last falling stroke reaches x 22.
            val endX = r.x + r.width - 3

            var waveX = r.x

            while (waveX <= endX) {
                g.drawLine(waveX, waveY + 2, waveX + 2, waveY)

                if (waveX + 2 <= endX)
                    g.drawLine(waveX + 3, waveY + 1, waveX + 4, waveY + 2)

                waveX += 4
            }

            r
        }
        catch {
            case e: BadLocationException =>
                VisorDebug.printStackTrace(e)

                // On failure the trace is printed and null is returned in place of the painted
                // area.
                null
        }
    }
}
