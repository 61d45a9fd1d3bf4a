/*
 * Draws a named progress bar inside a label by making the label its own icon, sized to the whole
 * component. Callers pass enabled and a fraction through update, which stores them and repaints.
 * Painting fills a bar for fractions in [0, 1) and draws the name with a status text.
 */
package org.renvano.visor.gui.statusbar

import javax.swing._
import java.awt._
import org.apache.ignite.internal.util.scala.impl
import org.renvano.visor.gui.common.VisorStyledLabel
import org.renvano.visor.gui.VisorFormat._
import org.renvano.visor.gui.plaf.VisorTheme

/**
* Percent bar.
*/
private class VisorPercentBar(
    name: String
) extends VisorStyledLabel with Icon {
    /** */
    private[this] var enabled: Boolean = false

    /** */
    private[this] var percent: Double = -1

    setIcon(this)

    /**
     * @param enabled Whether bar is enabled.
     * @param percent Percent value (ignored and set to N/A state when bar is disabled).
     */
    def update(enabled: Boolean, percent: Double) {
        this.enabled = enabled

        // Disabling stores -1, so the text reads "n/a" whatever percent was passed.
        this.percent = if (enabled) percent else -1

        repaint()
    }

    @impl def paintIcon(c: Component, g: Graphics, x: Int, y: Int) {
       // Works on a copy so hints and colours set here don't leak into the caller's Graphics; the
       // finally block disposes it.
       val g2 = g.create().asInstanceOf[Graphics2D]

        try {
            VisorTheme.addDefaultRenderingHints(g2)

            val w = getWidth
            val h = getHeight

            val bw = (w * percent).toInt

            // With w = 100 and percent 0.25, bw is 25 and 25 pixels fill; the negative codes give
            // bw ≤ 0 and draw no bar.
            if (bw > 0 && percent < 1) {
                g2.setColor(VisorTheme.IGFS_PROFILER_BAR_COLOR)
                // The fill starts one pixel in and is capped at w - 2 wide, leaving a one-pixel
                // margin.
                g2.fillRect(1, 1, math.min(bw, w - 2), h - 2)
            }

            val str = name +  ": " + (percent match {
                case -1 => "n/a"
                case -2 => "Failed"
                case -3 => "Nothing"
                case p if p >=0 && p < 1 => percentPlain(percent * 100)
                case _ => "Complete"
            })

            val fn = getFont

            val fm = g.getFontMetrics(fn)
            val x = 3
            // Places the baseline so the text is centred vertically.
            val y = (h - fm.getHeight) / 2 + fm.getAscent

            g2.setColor(if (enabled) VisorTheme.PLAF_LABEL_FG_COLOR else VisorTheme.PLAF_LABEL_DISABLED_FG_COLOR)

            g2.drawString(str, x, y)
        }
        finally {
            g2.dispose()
        }
    }

    @impl def getIconWidth(): Int = getWidth

    @impl def getIconHeight(): Int = getHeight
}
