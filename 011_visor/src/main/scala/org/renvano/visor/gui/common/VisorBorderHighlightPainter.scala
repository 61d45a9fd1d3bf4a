package org.renvano.visor.gui.common

import java.awt.{Graphics2D, Graphics, Color}

import javax.swing.plaf.TextUI
import javax.swing.text._

import org.renvano.visor.gui.plaf.VisorTheme
import org.renvano.visor.utils.VisorDebug

/**
 * Highlighter for text borders that can achieve "soft" highlights.
 */
class VisorBorderHighlightPainter(
    /** Border color. */
    private[this] var border: Color,

    /** Optional background (slight highlighting). */
    private[this] var background: Option[Color] = None)
    extends DefaultHighlighter.DefaultHighlightPainter(null) {
    override def paintLayer(g: Graphics, offStart: Int,
        offEnd: Int, bounds: java.awt.Shape, c: JTextComponent, view: View): java.awt.Shape = {
        // Paint on a copy so the colour and rendering hints set here never leak into the caller's
        // Graphics; the copy is disposed in finally.
        val g2 = g.create().asInstanceOf[Graphics2D]

        try {
            val mapper: TextUI = c.getUI

            // We need this to use TextUI methods of mapping offsets to screen coordinates.
            val borderRect = mapper.modelToView(c, offStart) union mapper.modelToView(c, offEnd)

            VisorTheme.addDefaultRenderingHints(g2)

            // paints the border.
            g2.setColor(border)
            // The rectangle is widened one pixel to the left, and its height is reduced by one so
            // the bottom edge stays within the line.
            g2.drawRect(borderRect.x - 1, borderRect.y, borderRect.width + 1, borderRect.height - 1)

            // Selection (if highlight is over selected text, we don't paint over it).
            val highlightIntervals = {
                // A highlight wholly inside the selection gets no fill, so the selection colour
                // stays visible.
                if (offStart >= c.getSelectionStart && offEnd <= c.getSelectionEnd)
                    Seq.empty
                else if (offStart < c.getSelectionStart && offEnd > c.getSelectionEnd)
                    // The highlight extends past both ends of the selection, so it is filled in
                    // two pieces, before and after it.
                    Seq(
                        mapper.modelToView(c, offStart) union mapper.modelToView(c, c.getSelectionStart),
                        mapper.modelToView(c, c.getSelectionEnd) union mapper.modelToView(c, offEnd)
                    )
                else if (offStart < c.getSelectionEnd && offEnd > c.getSelectionEnd)
                    Seq(mapper.modelToView(c, c.getSelectionEnd) union mapper.modelToView(c, offEnd))
                else if (offStart < c.getSelectionStart && offEnd > c.getSelectionStart)
                    Seq(mapper.modelToView(c, offStart) union mapper.modelToView(c, c.getSelectionStart))
                else
                    Seq(borderRect)
            }

            background.foreach(color => {
                g2.setColor(color)

                highlightIntervals.foreach(r => {
                    // Inset one pixel top and bottom so the fill sits inside the border.
                    g2.fillRoundRect(r.x, r.y + 1, r.width, r.height - 2, 2, 2)
                })
            })

            borderRect
        }
        catch {
            case e: BadLocationException =>
                VisorDebug.printStackTrace(e)

                // A bad offset paints nothing further and reports null as the painted area.
                null
        }
        finally {
            g2.dispose()
        }
    }

    /**
     * Sets border color.
     *
     * @param c Color to set.
     */
    def borderColor(c: Color) = {
        border = c
    }

    /**
     * Sets optional background color.
     *
     * @param c Color to set.
     */
    def background(c: Option[Color]): Unit = {
        background = c
    }
}
