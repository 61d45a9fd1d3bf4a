/*
 * Paints a one-pixel dashed horizontal line through the vertical middle of the component. The line
 * fades into the panel background at both ends through a gradient shared by all instances.
 */
package org.renvano.visor.gui.common

import java.awt._
import javax.swing._

import VisorSeparator._
import org.renvano.visor.gui.plaf.VisorTheme

/**
 * Specialized separator.
 */
class VisorSeparator(fg: Color = VisorTheme.SEPARATOR_COLOR) extends JComponent {
    assert(fg != null)

    /** @inheritdoc */
    override def paintComponent(g: Graphics) {
        val x = 0
        val y = getHeight / 2
        val w = getWidth
        val h = y

        val g2 = g.asInstanceOf[Graphics2D]

        g2.setColor(fg)
        // The gradient runs along the full width of the line; with a width of 200 it ramps in over
        // 0–40 and out over 160–200.
        g2.setPaint(new LinearGradientPaint(x, y, w, h, GRAD_KEY_FRAMES,
            Array(VisorTheme.PLAF_PANEL_BG_COLOR, fg, fg, VisorTheme.PLAF_PANEL_BG_COLOR)))
        g2.setStroke(STROKE)

        g2.drawLine(x, y, w, h)
    }
}

object VisorSeparator {
    /**
     * Passed to the stroke as its dash array: 3 pixels drawn, then 2 skipped.
     */
    private val DASH_PHASE = Array[Float](3, 2)

    private val GRAD_KEY_FRAMES = Array[Float](0, 0.2f, 0.8f, 1)
    private val GRAD_COLORS = Array(
        VisorTheme.PLAF_PANEL_BG_COLOR,
        VisorTheme.SEPARATOR_GRADIENT_COLOR,
        VisorTheme.SEPARATOR_GRADIENT_COLOR,
        VisorTheme.PLAF_PANEL_BG_COLOR
    )

    private val STROKE = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 3, DASH_PHASE, 0)
}
