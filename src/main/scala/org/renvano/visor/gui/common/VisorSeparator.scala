/*
 * Draws a one-pixel dashed horizontal line across the middle of its height, blending from the
 * panel background at both ends into the separator foreground colour.
 */
package org.renvano.visor.gui.common

import java.awt._

import javax.swing.JComponent

import org.renvano.visor.gui.plaf.VisorTheme._

/**
 * Visor standard separator.
 */
class VisorSeparator(
    fg: Color = SEPARATOR_COLOR
) extends JComponent {
    assert(fg != null)

    override def paintComponent(g: Graphics) {
        val x = 0
        val y = getHeight / 2
        val w = getWidth
        val h = y

        val g2 = g.asInstanceOf[Graphics2D]

        g2.setColor(fg)
        // The gradient runs along the line: at a width of 100 it is solid separator colour from 20
        // to 80 and blends to the panel background at 0 and 100.
        g2.setPaint(new LinearGradientPaint(x, y, w, h, VisorSeparator.GRAD_KEY_FRAMES,
            Array(PLAF_PANEL_BG_COLOR, fg, fg, PLAF_PANEL_BG_COLOR)))
        g2.setStroke(VisorSeparator.STROKE)
        g2.drawLine(x, y, w, h)
    }
}

/**
 * Companion object.
 */
object VisorSeparator extends Serializable {
    private final val DASH_PHASE = Array(3f, 2f)

    private final val GRAD_KEY_FRAMES = Array(0f, 0.2f, 0.8f, 1f)

    private final val GRAD_COLORS =
        Array(PLAF_PANEL_BG_COLOR, SEPARATOR_GRADIENT_COLOR, SEPARATOR_GRADIENT_COLOR, PLAF_PANEL_BG_COLOR)

    /**
     * DASH_PHASE supplies the dash pattern: 3 pixels drawn, 2 skipped, starting at phase 0.
     */
    private final val STROKE = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 3f, DASH_PHASE, 0f)
}
