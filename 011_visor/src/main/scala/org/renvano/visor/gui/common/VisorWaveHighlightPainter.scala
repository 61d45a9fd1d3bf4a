/*
 * Draws a zigzag wave under a highlighted text range instead of filling it. paint passes a null
 * view to paintLayer, which maps both offsets to rectangles and joins them. It then strokes short
 * line segments a fixed baseline offset below the top of that area. It returns the area, or null
 * after printing the trace if an offset is not a valid document position.
 */
package org.renvano.visor.gui.common

import java.awt.{Graphics, Shape, Color}

import javax.swing.text.DefaultHighlighter.DefaultHighlightPainter
import javax.swing.text.{BadLocationException, JTextComponent, View}

import org.renvano.visor.utils.VisorDebug._

/**
 * Custom painter for highlighter.
 *
 * Initializes painter with given color and wave baseline:
 * {{{
 * -----------
 *    Sample
 * ~~~~~~~~~~~   <-- baseline
 * -----------
 * }}}
 *
 * @param c Painter color.
 * @param baseline Baseline on text to draw wave.
 */
final class VisorWaveHighlightPainter(private[this] val c: Color, baseline: Int) extends DefaultHighlightPainter(c) {
    override def paint(g: Graphics, offs0: Int, offs1: Int, bounds: Shape, c: JTextComponent) {
        paintLayer(g, offs0, offs1, bounds, c, null)
    }

    override def paintLayer(g: Graphics, offs0: Int, offs1: Int, bounds: Shape, c: JTextComponent, v: View): Shape = {
        try {
            val mapper = c.getUI
            val p0 = mapper.modelToView(c, offs0)
            val p1 = mapper.modelToView(c, offs1)

            val r = p0.union(p1)

            g.setColor(getColor)

            val waveY = r.y + baseline + 1
            // Stopping 3 px short keeps each rising stroke, which reaches waveX + 2, inside the
            // rectangle's last pixel column.
            val endX = r.x + r.width - 3

            var waveX: Int = r.x

            // With r.x = 10 and width 20, endX is 27 and waveX steps 10, 14, 18, 22, 26; the wave
            // spans waveY to waveY + 2.
            while (waveX <= endX) {
                g.drawLine(waveX, waveY + 2, waveX + 2, waveY)

                // The falling half reaches waveX + 4, so it is dropped on the last step when it
                // would pass the edge.
                if (waveX + 2 <= endX) {
                    g.drawLine(waveX + 3, waveY + 1, waveX + 4, waveY + 2)
                }

                waveX += 4
            }

            r
        }
        catch {
            case e: BadLocationException =>
                printStackTrace(e)

                null
        }
    }
}
