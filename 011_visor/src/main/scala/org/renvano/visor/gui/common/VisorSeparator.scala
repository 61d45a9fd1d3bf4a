/*
 * Paints a one-pixel dashed horizontal line through the vertical middle of the component, across
 * its full width. The companion object holds the shared stroke and gradient stops, and each paint
 * builds a gradient that fades from the panel background into the foreground color and back out at
 * both ends.
 */
package org.renvano.visor.gui.common

import org.renvano.visor.gui.plaf.VisorTheme

import javax.swing.JComponent
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Color
import java.awt.BasicStroke
import java.awt.LinearGradientPaint

/**
 * Shared drawing constants: the stroke draws dashes 3 px long with 2 px gaps, starting at dash
 * offset 0.
 */
object VisorSeparator {
    /** Stroke dashed phase. */
    private final val DASH_PHASE = Array[Float](3f, 2f)

    /** Gradient key frames. */
    private final val GRAD_KEY_FRAMES = Array(0f, 0.2f, 0.8f, 1f)

    /** Gradient colors. */
    private final val GRAD_COLORS = Array(VisorTheme.PLAF_PANEL_BG_COLOR, VisorTheme.SEPARATOR_GRADIENT_COLOR,
        VisorTheme.SEPARATOR_GRADIENT_COLOR, VisorTheme.PLAF_PANEL_BG_COLOR)

    /** Stroke to use. */
    private final val STROKE: BasicStroke = new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 3f, DASH_PHASE, 0f)
}

/**
 * Visor horizontal separator.
 */
class VisorSeparator(
    fg: Color = VisorTheme.SEPARATOR_COLOR
    ) extends JComponent
{
    assert(fg != null)

    override def paintComponent(g: Graphics) {
        val x = 0
        val y = getHeight / 2
        val w = getWidth
        // h equals y, so both the line and the gradient axis stay horizontal; for example, height
        // 10 and width 200 give the line (0,5)-(200,5), fading in over x 0–40 and out over x
        // 160–200.
        val h = y

        val g2 = g.asInstanceOf[Graphics2D]

        g2.setColor(fg)
        g2.setPaint(new LinearGradientPaint(x, y, w, h, VisorSeparator.GRAD_KEY_FRAMES,
            Array(VisorTheme.PLAF_PANEL_BG_COLOR, fg, fg, VisorTheme.PLAF_PANEL_BG_COLOR)))
        g2.setStroke(VisorSeparator.STROKE)
        g2.drawLine(x, y, w, h)
    }
}
