/*
 * Text highlight painter that draws a dashed horizontal rule instead of filling the highlighted
 * range. paint forwards to paintLayer. paintLayer finds the screen rectangle of the range's start
 * offset, draws a line across the whole component fontHeight pixels below that rectangle's top,
 * and returns the rectangle. The colour can be changed later through separatorColor, and later
 * repaints use the new colour. Only offs0 decides where the rule goes; offs1 and bounds are not
 * used.
 */
package org.renvano.visor.gui.common

import java.awt._
import javax.swing.text.{BadLocationException, DefaultHighlighter, JTextComponent}

import org.renvano.visor.utils.VisorDebug

/**
 * Separator highlight painter.
 *
 * @param separatorColor Separator color.
 * @param fontHeight Font height.
 */
final class VisorSeparatorHighlightPainter(private[this] var separatorColor: Color, fontHeight: Int)
    extends DefaultHighlighter.DefaultHighlightPainter(null) {
    override def paint (
        g: Graphics,
        offs0: Int,
        offs1: Int,
        bounds: Shape,
        c: JTextComponent
    ) {
        // Passing a null view is harmless because paintLayer never reads it.
        paintLayer(g, offs0, offs1, bounds, c, null)
    }

    override def paintLayer(
        g: Graphics,
        offs0: Int,
        offs1: Int,
        bounds: Shape,
        c: JTextComponent,
        view: javax.swing.text.View
    ): Shape = {
        try {
            // --- Mapping model to view. ---
            val mapper = c.getUI
            // Converts the model offset to a rectangle in component coordinates through the text
            // component's UI. This throws BadLocationException when offs0 is outside the document.
            val r: Rectangle = mapper.modelToView(c, offs0)

            // --- Painting. ---
            val g2: Graphics2D = g.asInstanceOf[Graphics2D]
            // The current stroke is saved so it can be restored after drawing the dashed one.
            val s: Stroke = g2.getStroke

            g2.setColor(separatorColor)
            g2.setStroke(VisorSeparatorHighlightPainter.STROKE)
            // The line always spans x=0 to the component width, whatever the highlight's bounds.
            // Example: with r.y=40 and fontHeight=14 it is drawn at y=54.
            g2.drawLine(0, r.y + fontHeight, c.getWidth, r.y + fontHeight)

            g2.setStroke(s)

            // Returns the start offset's rectangle as the painted area.
            return r
        }
        catch {
            case e: BadLocationException => {
                VisorDebug.printStackTrace(e)

                // On a bad offset nothing is drawn, and null is returned after the stack trace is
                // logged.
                null
            }
        }
    }

    /**
     * Sets separator color.
     *
     * @param c New separator color.
     */
    def separatorColor(c: Color) {
        // Only the field changes, so the new colour appears on the next repaint.
        separatorColor = c
    }
}

/**
 * Companion object.
 */
object VisorSeparatorHighlightPainter {
    /** Dash pattern. */
    private val DASH_PHASE = Array[Float](6, 4)

    /** Dashed stroke. */
    private val STROKE = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 3, DASH_PHASE, 0)
}
