/*
 * Draws a status-bar gauge of JVM heap use: update() samples the runtime's total and used memory
 * and requests a repaint, and paintComponent fills the bar in proportion, refreshes the KB tooltip
 * and centers a MB label when it fits.
 */
package org.renvano.visor.gui.statusbar

import java.awt._
import javax.swing._
import org.renvano.visor.gui.plaf.VisorTheme

/**
 * ==Overview==
 * Visor status bar memory bar panel.
 */
private class MemoryBar extends JComponent {
    private[this] val FONT_BASE = UIManager.getFont("Button.font")
    private[this] val FONT = FONT_BASE.deriveFont(FONT_BASE.getSize2D * 0.8f)
    private[this] val KB = 1024
    private[this] val MB = KB * KB

    private[this] val rt = Runtime.getRuntime

    private[this] var total = 0L
    private[this] var used = 0L

    /**
     * Updates bar UI.
     */
    def update() {
        total = rt.totalMemory
        // Used is allocated heap minus its free part; for example, 256MB total with 64MB free
        // gives 192MB.
        used = total - rt.freeMemory

        repaint()
    }

    override val getPreferredSize = new Dimension(100, 20)

    /** @inheritdoc */
    override def paintComponent(g: Graphics) {
        val g2 = g.asInstanceOf[Graphics2D]

        VisorTheme.addDefaultRenderingHints(g2)

        val w = getWidth
        val h = getHeight

        // For example, 192 of 256MB on a 100px bar gives 75px; before the first update() both are
        // zero, and the resulting NaN converts to 0.
        val barW = (w * (used / total.toFloat)).toInt

        g.setColor(VisorTheme.MEMORY_BAR_BACKGROUND_COLOR)
        g2.fillRect(0, 0, w, h)
        g2.setColor(VisorTheme.MEMORY_BAR_BORDER_COLOR)
        g2.drawLine(w - 1, 0, w - 1, h - 1)

        g2.setColor(VisorTheme.MEMORY_BAR_FOREGROUND_COLOR)
        g2.fillRect(0, 0, barW, h)
        g2.setColor(VisorTheme.MEMORY_BAR_BORDER_COLOR)
        g2.drawLine(barW - 1, 0, barW - 1, h - 1)

        val msg = "%1$dM of %2$dM".format(used / MB, total / MB).toCharArray

        setToolTipText("<html>Total: <b>%1$,dKB</b> Used: <b>%2$,dKB</b></html>".format(total / KB, used / KB))

        g2.setFont(FONT)

        val msgW = g2.getFontMetrics.charsWidth(msg, 0, msg.length)

        // The label is skipped when it would not fit the bar's width.
        if (msgW < w) {
            g2.setColor(VisorTheme.MEMORY_BAR_FONT_COLOR)

            g2.drawChars(msg, 0, msg.length, (w - msgW) / 2, FONT.getSize + 3)
        }
    }
}
