/*
 * Custom highlight painter for a text component. It always outlines the highlighted range and,
 * when a background colour is set, fills only the parts that lie outside the current selection, so
 * the selection colour stays visible. The two setters change the colours used by the next paint.
 */
package org.renvano.visor.gui.common

import java.awt._
import javax.swing.text._

import org.renvano.visor.gui.plaf.VisorTheme
import org.renvano.visor.utils.VisorDebug

/**
 * Highlights a text range with a border rectangle and rounded colored background.
 *
 * @param border Border color.
 * @param background Background color of the highlighted area.
 */
class VisorBorderHighlightPainter(
    private[this] var border: Color,
    private[this] var background: Option[Color] = None
) extends DefaultHighlighter.DefaultHighlightPainter(null) {
    /**
     * Paints highlight.
     *
     * @param g Graphics context.
     * @param offStart Starting offset of the range to highlight. &gt;= 0.
     * @param offEnd End offset of the range to highlight. &gt;= offStart.
     * @param bounds The shape `(x,y,width,height) tuple`) to apply the highlight to.
     * @param c Editor.
     * @param view View.
     * @return Bounds of highlight or `null` is unable to render.
     */
    override def paintLayer(
        g: Graphics,
        offStart: Int,
        offEnd: Int,
        bounds: Shape,
        c: JTextComponent,
        view: View
    ): Shape = {
        // Paints on a copy of the graphics context, disposed in finally, so the rendering hints
        // and colours set here do not leak into the caller's context.
        val g2 = g.create.asInstanceOf[Graphics2D]

        try {
            val mapper = c.getUI
            // The outline is the union of the caret rectangles at both ends. On a multi-line range
            // it covers the bounding box of both lines.
            val borderRect = mapper.modelToView(c, offStart).union(mapper.modelToView(c, offEnd))

            VisorTheme.addDefaultRenderingHints(g2)

            g2.setColor(border)
            g2.drawRect(borderRect.x - 1, borderRect.y, borderRect.width + 1, borderRect.height - 1)

            val highlightIntervals: Seq[Rectangle] =
                // Chooses the fill pieces by overlap with the selection. Example: range 5..15 with
                // selection 8..12 fills 5..8 and 12..15. Range 10..15 with selection 8..12 fills
                // 12..15. A range fully inside the selection gets no fill, and a range with no
                // overlap gets the whole outline rectangle.
                if (offStart >= c.getSelectionStart && offEnd <= c.getSelectionEnd)
                    Seq.empty[Rectangle]
                else if (offStart < c.getSelectionStart && offEnd > c.getSelectionEnd)
                    Seq(
                        mapper.modelToView(c, offStart).union(mapper.modelToView(c, c.getSelectionStart)),
                        mapper.modelToView(c, c.getSelectionEnd).union(mapper.modelToView(c, offEnd))
                    )
                else if (offStart < c.getSelectionEnd && offEnd > c.getSelectionEnd)
                    Seq(mapper.modelToView(c, c.getSelectionEnd).union(mapper.modelToView(c, offEnd)))
                else if (offStart < c.getSelectionStart && offEnd > c.getSelectionStart)
                    Seq(mapper.modelToView(c, offStart).union(mapper.modelToView(c, c.getSelectionStart)))
                else
                    Seq(borderRect)

            background.foreach(color => {
                g2.setColor(color)

                // Each piece is shrunk by one pixel at the top and bottom, with small rounded
                // corners, so the fill sits inside the outline.
                highlightIntervals.foreach(r => g2.fillRoundRect(r.x, r.y + 1, r.width, r.height - 2, 2, 2))
            })

            // Returns the outline rectangle as the painted area, or null when an offset cannot be
            // mapped to a view position.
            borderRect
        }
        catch {
            case e: BadLocationException =>
                VisorDebug.printStackTrace(e)

                null
        }
        finally {
            g2.dispose()
        }
    }

    /**
     * Sets the border color.
     *
     * @param c Color to set.
     */
    def borderColor(c: Color) {
        border = c
    }

    /**
     * Sets interior color.
     *
     * @param c Color to set.
     */
    def background(c: Option[Color]) {
        background = c
    }
}
