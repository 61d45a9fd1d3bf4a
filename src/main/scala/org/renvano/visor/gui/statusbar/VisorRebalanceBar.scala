/*
 * A status-bar label that registers itself as its own icon and paints a rebalance progress bar
 * with centered text. Callers push state through update, which stores it and requests a repaint;
 * paintIcon later reads those two fields to draw. The icon's size tracks the label's size, so the
 * bar spans the whole label.
 */
package org.renvano.visor.gui.statusbar

import org.apache.ignite.internal.util.scala.impl
import org.renvano.visor.gui.common.VisorStyledLabel
import org.renvano.visor.gui.VisorFormat
import org.renvano.visor.gui.plaf.VisorTheme

import java.awt.Graphics
import java.awt.Component
import java.awt.Graphics2D
import javax.swing.Icon
import java.awt.FontMetrics

/**
 * Rebalance progress bar.
 */
private class VisorRebalanceBar extends VisorStyledLabel with Icon {
    setIcon(this)

    private[this] var enabled = false
    /**
     * Progress as a fraction of 1; -1 means no value.
     */
    private[this] var percent = -1d

    /**
      * Updates progress bar with new values.
      *
      * @param enabled `True` if bar should be enabled, `false` otherwise.
      * @param percent Progress value.
      */
    def update(enabled: Boolean, percent: Double) {
        this.enabled = enabled
        // Disabling forces -1, so paintIcon shows "n/a" with no fill whatever value was passed.
        this.percent = if (enabled) percent else -1

        repaint()
    }

    /**
     * @param c Component.
     * @param g Graphics context.
     * @param x X.
     * @param y Y.
     */
    @impl def paintIcon(c: Component, g: Graphics, x: Int, y: Int) {
        // Drawing goes to a copy, so hints and colors set here don't reach the caller's context.
        val g2 = g.create().asInstanceOf[Graphics2D]

        try {
            VisorTheme.addDefaultRenderingHints(g2)

            val w = getWidth
            val h = getHeight

            // For example, width 200 and percent 0.25 give a 50-pixel fill and the text
            // "Rebalance: " plus 25 as formatted by percentPlain. At 1 or above there is no fill
            // and the text reads "Rebalance Complete".
            val bw = (w * percent).toInt

            if (bw > 0 && percent < 1) {
                g2.setColor(VisorTheme.IGFS_PROFILER_BAR_COLOR)

                // Clamped to w - 2 to keep a one-pixel margin on each side.
                g2.fillRect(1, 1, math.min(bw, w - 2), h - 2)
            }

            val str =
                if (percent <= 0) "Rebalance: n/a"
                else if (percent > 0 && percent < 1) "Rebalance: " + VisorFormat.percentPlain(percent * 100)
                else "Rebalance Complete"

            val fn = getFont
            val fm: FontMetrics = g.getFontMetrics(fn)

            val sw = fm.stringWidth(str)

            val x = (w - sw) / 2
            val y = (h - fm.getHeight) / 2 + fm.getAscent

            g2.setColor(if (enabled) VisorTheme.PLAF_LABEL_FG_COLOR else VisorTheme.PLAF_LABEL_DISABLED_FG_COLOR)

            g2.drawString(str, x, y)
        }
        finally {
            g2.dispose()
        }
    }

    /** {@inheritDoc}  */
    @impl def getIconWidth(): Int = getWidth

    /** {@inheritDoc}  */
    @impl def getIconHeight(): Int = getHeight
}
