/*
 * Thin horizontal dashed line drawn across the component's full width at half its height. The
 * companion object holds shared stroke and gradient settings. The gradient runs from panel
 * background at the edges to the separator foreground colour between 20% and 80% of the width, so
 * the dashes fade in and out at both ends.
 */
package org.renvano.visor.gui.common

import java.awt._

import javax.swing.JComponent
import org.renvano.visor.gui.plaf.VisorTheme

/**
 * Horizontal dashed separator with gradient.
 *
 * @param fg Foreground color.
 */
class VisorSeparator(fg: Color = VisorTheme.SEPARATOR_COLOR) extends JComponent {
    assert(fg != null)

    /**
     * Example: a 100x10 component draws a line from (0,5) to (100,5). It uses the panel colour at
     * x=0, full separator gradient colour from x=20 to x=80, then fades back to the panel colour
     * at x=100.
     */
    override def paintComponent(g: Graphics) {
        val x = 0
        val y = getHeight / 2
        val w = getWidth
        val h = y

        val g2 = g.asInstanceOf[Graphics2D]

        g2.setColor(fg)

        g2.setPaint(new LinearGradientPaint(x, y, w, h, VisorSeparator.GRAD_KEY_FRAMES,
            Array(VisorTheme.PLAF_PANEL_BG_COLOR, fg, fg, VisorTheme.PLAF_PANEL_BG_COLOR)))

        g2.setStroke(VisorSeparator.STROKE)

        // The shared stroke draws 3-pixel dashes with 2-pixel gaps, 1 pixel wide.
        g2.drawLine(x, y, w, h)
    }
}

/**
 * Companion object.
 */
object VisorSeparator {
    /** Dash pattern. */
    private val DASH_PHASE = Array[Float](3, 2)

    /** Gradient key frames. */
    private val GRAD_KEY_FRAMES = Array(0f, 0.2f, 0.8f, 1f)

    /** Gradient colors. */
    private val GRAD_COLORS = Array(
        VisorTheme.PLAF_PANEL_BG_COLOR,
        VisorTheme.SEPARATOR_GRADIENT_COLOR,
        VisorTheme.SEPARATOR_GRADIENT_COLOR,
        VisorTheme.PLAF_PANEL_BG_COLOR
    )

    /** Dashed stroke. */
    private val STROKE = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 3, DASH_PHASE, 0)
}
