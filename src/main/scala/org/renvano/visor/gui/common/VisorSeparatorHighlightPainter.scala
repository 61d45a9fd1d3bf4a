/*
 * Draws a dashed horizontal separator across the full width of a text component, just below the
 * line holding a highlight's start offset, with an optional bold caption on that line. Both paint
 * entry points draw on a copy of the Graphics and use the start offset's view rectangle as the
 * vertical anchor.
 */
package org.renvano.visor.gui.common

import org.renvano.visor.utils.VisorDebug

import java.awt._
import javax.swing.plaf.TextUI
import javax.swing.text._

/**
 * Simple separator highlight painter.
 *
 * @param separatorColor Separator color.
 * @param fontColor Font color for separator label.
 * @param font Font for separator label.
 * @param label Optional separator label.
 */
final class VisorSeparatorHighlightPainter(
    private[this] val separatorColor: Color,
    private[this] val fontColor: Color,
    private[this] val font: Font,
    val label: String = "") extends DefaultHighlighter.DefaultHighlightPainter(null) {
    override def paint(g: Graphics, offs0: Int, offs1: Int, bounds: Shape, c: JTextComponent) {
        paintLayer(g, offs0, offs1, bounds, c, null)
    }

    override def paintLayer(g: Graphics, offs0: Int, offs1: Int, bounds: Shape, c: JTextComponent,
        view: View): Shape = {
        // Works on a copy so color, stroke and font changes never reach the caller's Graphics;
        // finally releases it.
        val g2 = g.create().asInstanceOf[Graphics2D]

        try {
            val mapper: TextUI = c.getUI

            val r: Rectangle = mapper.modelToView(c, offs0)

            val s: Stroke = g2.getStroke

            // Uses the painter's own font height and only offs0, so the line sits one such line
            // below the start position whatever the highlight's length.
            val height = c.getFontMetrics(font).getHeight

            g2.setColor(separatorColor)
            g2.setStroke(VisorSeparatorHighlightPainter.STROKE)
            g2.drawLine(0, r.y + height, c.getWidth, r.y + height)
            g2.setStroke(s)

            if (label.nonEmpty) {
                // The caption is bold and two points smaller, so a 12 pt font gives a 10 pt
                // caption.
                val lbFont = new Font(font.getName, Font.BOLD, font.getSize - 2)

                g2.setFont(lbFont)
                g2.setColor(fontColor)
                // Centres the caption's baseline in the band: with height 16 and caption height 12
                // it lands at r.y + 14.
                g2.drawString(label, 0, r.y + (height + c.getFontMetrics(lbFont).getHeight) / 2)
            }

            r
        }
        catch {
            case badLoc: BadLocationException =>
                VisorDebug.printStackTrace(badLoc)

                // For an offset that cannot be mapped, nothing is drawn and null is returned as
                // the painted area.
                null
        }
        finally {
            g2.dispose()
        }
    }
}

/**
 * Companion object.
 */
object VisorSeparatorHighlightPainter {
    // Dash phase pattern: 6 px pattern, 4px space.
    private final val DASH_PHASE = Array[Float](6, 4)

    private final val STROKE = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 3, DASH_PHASE, 0)
}
