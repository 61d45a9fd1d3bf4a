package org.renvano.visor.gui.statusbar

import java.awt.event._
import java.awt.{Dimension, Graphics, Graphics2D}
import java.util.{TimerTask, Timer}
import javax.swing._
import javax.swing.border._

import com.jidesoft.swing.JideBoxLayout
import java.lang.Runtime
import org.apache.ignite.internal.util.scala.impl
import org.renvano.visor.gui.common.VisorAction
import org.renvano.visor.gui.common.VisorJideButton
import org.renvano.visor.gui.common.VisorXmlComponent
import org.renvano.visor.gui.plaf.VisorTheme
import org.renvano.visor.gui.VisorFormat._

/**
 * GC status bar element.
 */
class VisorStatusBarGcItem extends JPanel {
    /** Refresh frequency. */
    private[this] val FREQ = 3000

    /** Timer to refresh content. */
    private[this] val timer = new Timer()

    /**
     * Memory bar.
     */
    private[this] val memBar = new VisorMemoryBar

    val border = new LineBorder(VisorTheme.STATUS_BAR_BORDER_COLOR, 1)

    val margin = new EmptyBorder(0, 0, 0, 0)

    setBorder(new CompoundBorder(margin, border))

    // Explicit GC action.
    private[this] val gcAct = VisorAction(
        tip = <html>Click To Run <b>GC</b></html>,
        ico = "garbage2",
        act = (e: ActionEvent) => {
            System.gc()

            memBar.update()
        }
    )

    setLayout(new JideBoxLayout(this, JideBoxLayout.X_AXIS, 0))

    add(this.memBar, JideBoxLayout.FIX)
    add(VisorJideButton(gcAct, 3), JideBoxLayout.FIX)

    timer.schedule(new TimerTask {
        def run() { memBar.update() }
    }, 0, FREQ)

    /**
     * @return Unique element name.
     */
    @impl val getItemName = "visor.gc.status.bar.item"
}

/**
 * Visor memory monitor panel.
 */
private class VisorMemoryBar extends JComponent with VisorXmlComponent {
    /** */
    private[this] val FONT_BASE = UIManager.getFont("Button.font")

    /** */
    private[this] val FONT = FONT_BASE.deriveFont(FONT_BASE.getSize2D * 0.8f)

    /** */
    private[this] val rt = Runtime.getRuntime

    /** */
    private[this] val prefSz: Dimension = new Dimension(100, 20)

    /** */
    private[this] var total: Long = 0

    /** */
    private[this] var used: Long = 0

    /** */
    override val getPreferredSize: Dimension = {
        prefSz
    }

    /**
     * Updates memory usage.
     */
    def update() {
        val t = rt.totalMemory
        val u = t - rt.freeMemory

        SwingUtilities.invokeLater(new Runnable {
            def run() {
                total = t
                used = u

                repaint()
            }
        })
    }

    /**
     * @param g Graphics.
     */
    override def paintComponent(g: Graphics) {
        val g2 = g.asInstanceOf[Graphics2D]

        VisorTheme.addDefaultRenderingHints(g2)

        val w = getWidth
        val h = getHeight

        val barW = (w * (used.toFloat / total.toFloat)).toInt

        g.setColor(VisorTheme.MEMORY_BAR_BACKGROUND_COLOR)
        g2.fillRect(0, 0, w, h)

        g2.setColor(VisorTheme.MEMORY_BAR_BORDER_COLOR)
        g2.drawLine(w - 1, 0, w - 1, h - 1)

        g2.setColor(VisorTheme.MEMORY_BAR_FOREGROUND_COLOR)
        g2.fillRect(0, 0, barW, h)

        g2.setColor(VisorTheme.MEMORY_BAR_BORDER_COLOR)
        g2.drawLine(barW - 1, 0, barW - 1, h - 1)

        val msg =
            "%1$dMB of %2$dMB".format(used / (1024 * 1024), total / (1024 * 1024)).toCharArray

        setToolTipHtml(
            <html>
                <b>Used</b> {"\u27af"} {number(used / 1024)}KB<br/>
                <b>Total</b> {"\u27af"} {number(total / 1024)}KB<br/>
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
