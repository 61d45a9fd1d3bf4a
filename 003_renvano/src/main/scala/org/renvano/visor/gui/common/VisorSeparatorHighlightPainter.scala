/*
 * Paints a dashed horizontal line across the full width of a text component, fontHeight pixels
 * below the top of the character at the highlight's start offset; the end offset is ignored. paint
 * delegates to paintLayer with no view. The companion holds the shared dashed stroke, and the
 * color can be changed after construction.
 */
package org.renvano.visor.gui.common

import java.awt._
import javax.swing.text.{BadLocationException, JTextComponent}

/**
 * Painter that draws dashed line on given baseline.
 */
final class VisorSeparatorHighlightPainter(
    private[this] var separatorColor: Color,
    private[this] val fontHeight: Int
) extends javax.swing.text.DefaultHighlighter.DefaultHighlightPainter(null) {
    import org.renvano.visor.gui.common.VisorSeparatorHighlightPainter._

    /** @inheritdoc */
    override def paint(g: Graphics, offs0: Int, offs1: Int, bounds: Shape, c: JTextComponent) {
        paintLayer(g, offs0, offs1, bounds, c, null)
    }

    /**
     * Draws separator line below the line at `offs0`.
     */
    override def paintLayer(g: Graphics, offs0: Int, offs1: Int, bounds: Shape, c: JTextComponent,
        view: javax.swing.text.View): Shape = {
        try {
            val mapper = c.getUI
            // modelToView gives the character rectangle at offs0; with r.y = 30 and fontHeight 14
            // the line is drawn at y = 44.
            val r = mapper.modelToView(c, offs0)

            val g2 = g.asInstanceOf[Graphics2D]

            // The previous stroke is saved and put back after drawing so later painting on the
            // same Graphics is not dashed.
            val s = g2.getStroke

            g2.setColor(separatorColor)
            g2.setStroke(STROKE)
            g2.drawLine(0, r.y + fontHeight, c.getWidth, r.y + fontHeight)
            g2.setStroke(s)

            r
        }
        catch {
            // A bad offset is logged and null is returned instead of a shape.
            case e: BadLocationException =>
                org.renvano.visor.utils.VisorDebug.printStackTrace(e)

                null
        }
    }

    /**
     * Sets color for this painter.
     *
     * @param c Color to set.
     */
    def separatorColor(c: Color) { separatorColor = c }
}

/**
 * Companion object.
 */
object VisorSeparatorHighlightPainter {
    /** Dash phase. */
    private final val DASH_PHASE = Array[Float](6, 4)

    /** Stroke. */
    private final val STROKE = new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 3.0f, DASH_PHASE, 0.0f)
}
