/*
 * Highlight painter that does not fill the highlighted range but draws a dashed line across the
 * whole width of the text component, just below the line where the range starts. The superclass
 * gets a null color, so the separator color lives in this class's own mutable field, which
 * separatorColor changes for later paints.
 */
package org.renvano.visor.gui.common

import java.awt._
import javax.swing.text._

import VisorSeparatorHighlightPainter._
import org.renvano.visor.utils._

import org.jetbrains.annotations._

/**
 * Custom highlighting painter that draws a dashed separator line under the line where highlight begins.
 */
final class VisorSeparatorHighlightPainter(initialColor: Color, fontHeight: Int)
    extends DefaultHighlighter.DefaultHighlightPainter(null) {
    /** Separator color. */
    private var color = initialColor

    /** @inheritdoc */
    override def paint(g: Graphics, offs0: Int, offs1: Int, bounds: Shape, c: JTextComponent) {
        paintLayer(g, offs0, offs1, bounds, c, null)
    }

    /** @inheritdoc */
    override def paintLayer(g: Graphics, offs0: Int, offs1: Int, bounds: Shape, c: JTextComponent,
        view: View): Shape = {
        try {
            val mapper = c.getUI

            // Rectangle of the line where selection begins.
            val r = mapper.modelToView(c, offs0)

            val g2 = g.asInstanceOf[Graphics2D]

            val s = g2.getStroke

            g2.setColor(color)
            g2.setStroke(STROKE)
            // The fontHeight offset from the top of the starting line's rectangle puts the
            // separator under that text line; offs1 plays no part.
            g2.drawLine(0, r.y + fontHeight, c.getWidth, r.y + fontHeight)

            // Restores the caller's stroke so that later painting on the same Graphics is not
            // dashed.
            g2.setStroke(s)

            r
        }
        catch {
            case e: BadLocationException =>
                VisorDebug.printStackTrace(e)

                // An offset that cannot be mapped is logged and yields a null shape.
                null
        }
    }

    /**
     * Sets new separator color.
     *
     * @param c Color of the separator.
     */
    def separatorColor(@NotNull c: Color) {
        color = c
    }
}

/**
 * Companion object.
 */
object VisorSeparatorHighlightPainter {
    private val DASH_PHASE = Array[Float](6, 4)

    private val STROKE = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 3, DASH_PHASE, 0)
}
