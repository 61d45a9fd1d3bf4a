package org.renvano.visor.gui.statusbar

import org.renvano.visor.gui.plaf.VisorTheme
import org.renvano.visor.gui.VisorFormat
import java.awt._
import org.renvano.visor.gui.common.VisorXmlComponent
import javax.swing.{UIManager, JComponent}

/**
 * Visor memory bar.
 */
private class MemoryBar extends JComponent with VisorXmlComponent {
    private[this] val FONT_BASE = UIManager.getFont("Button.font")
    private[this] val FONT = FONT_BASE.deriveFont(FONT_BASE.getSize2D * 0.8f)

    private[this] val rt = Runtime.getRuntime

    override val getPreferredSize = new Dimension(100, 20)

    private[this] var total = 0L
    private[this] var used = 0L

    /**
     * Updates memory bar.
     */
    def update() {
        total = rt.totalMemory()
        used = total - rt.freeMemory()

        repaint()
    }

    /**
     * Paints component.
     */
    override def paintComponent(g: Graphics) {
        val g2 = g.asInstanceOf[Graphics2D]

        VisorTheme.addDefaultRenderingHints(g2)

        val w = getWidth
        val h = getHeight

        val barW = (w * (used.toFloat / total)).toInt

        g.setColor(VisorTheme.MEMORY_BAR_BACKGROUND_COLOR)
        g2.fillRect(0, 0, w, h)

        g2.setColor(VisorTheme.MEMORY_BAR_BORDER_COLOR)
        g2.drawLine(w - 1, 0, w - 1, h - 1)

        g2.setColor(VisorTheme.MEMORY_BAR_FOREGROUND_COLOR)
        g2.fillRect(0, 0, barW, h)

        g2.setColor(VisorTheme.MEMORY_BAR_BORDER_COLOR)
        g2.drawLine(barW - 1, 0, barW - 1, h - 1)

        val msg = "%1$dMB of %2$dMB".format(used / (1024 * 1024), total / (1024 * 1024)).toCharArray

        setToolTipHtml(
            <html>
                <b>Used</b> {"\u27af"} {VisorFormat.number(used / 1024)}KB<br/>
                <b>Total</b> {"\u27af"} {VisorFormat.number(total / 1024)}KB<br/>
            </html>
        )

        g2.setFont(FONT)

        val msgW = g2.getFontMetrics.charsWidth(msg, 0, msg.length)

        if (msgW < w) {
            g2.setColor(VisorTheme.MEMORY_BAR_FONT_COLOR)
            g2.drawChars(msg, 0, msg.length, (w - msgW) / 2, FONT.getSize + 3)
        }
    }
}
