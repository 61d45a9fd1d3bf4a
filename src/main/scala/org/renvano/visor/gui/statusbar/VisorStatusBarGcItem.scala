package org.renvano.visor.gui.statusbar

import com.jidesoft.status.StatusBarItem
import com.jidesoft.swing.{ButtonStyle, JideBoxLayout}
import org.renvano.visor.gui.VisorFormat
import java.util.Timer
import java.awt.{Graphics, Dimension, Graphics2D}
import java.awt.event.ActionEvent
import javax.swing.border.{EmptyBorder, CompoundBorder, LineBorder}
import org.renvano.visor.gui.plaf.VisorTheme
import javax.swing.{JComponent, UIManager}
import org.renvano.visor.gui.common.{VisorJideButton, VisorAction}
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.grid.util.scala.impl

/**
 * GC monitor panel.
 */
class VisorStatusBarGcItem extends StatusBarItem {
    /** Update frequency in milliseconds. */
    private[this] val FREQ = 3000

    private[this] val timer = new Timer()

    private[this] val memBar = new MemoryBar

    val border = new LineBorder(VisorTheme.STATUS_BAR_BORDER_COLOR, 1)
    val margin = new EmptyBorder(0, 0, 0, 0)

    setBorder(new CompoundBorder(margin, border))

    private[this] val gcAct = VisorAction(
        tooltip = xmlElementToString(<html>Click To Run <b>GC</b></html>),
        icon = "garbage2",
        body = (e: ActionEvent) => {
            System.gc()

            memBar.update()
        }
    )

    setLayout(new JideBoxLayout(this, JideBoxLayout.X_AXIS, 0))

    add(memBar, JideBoxLayout.FIX)
    add(VisorJideButton(gcAct, ButtonStyle.HYPERLINK_STYLE), JideBoxLayout.FIX)

    timer.schedule(new java.util.TimerTask {
        override def run() {
            memBar.update()
        }
    }, 0, FREQ)

    @impl val getItemName = "visor.gc.status.bar.item"
}

private class MemoryBar extends JComponent {
    private[this] val FONT_BASE = UIManager.getFont("Button.font")
    
    private[this] val FONT = FONT_BASE.deriveFont(FONT_BASE.getSize2D * 0.8f)

    private[this] val rt = Runtime.getRuntime

    override val getPreferredSize = new Dimension(100, 20)
    
    private[this] var total = 0L
    private[this] var used = 0L

    def update() {
        val t = rt.totalMemory()
        val u = t - rt.freeMemory()

        eventQueue {
            total = t
            used = u

            repaint()
        }
    }

    override def paintComponent(g: Graphics) {
        val g2 = g.asInstanceOf[Graphics2D]

        VisorTheme.addDefaultRenderingHints(g2)

        val w = getWidth
        val h = getHeight

        val barW = (w * (used.asInstanceOf[Float] / total.asInstanceOf[Float])).asInstanceOf[Int]

        // Background.
        g.setColor(VisorTheme.MEMORY_BAR_BACKGROUND_COLOR)
        g2.fillRect(0, 0, w, h)
        g2.setColor(VisorTheme.MEMORY_BAR_BORDER_COLOR)
        g2.drawLine(w - 1, 0, w - 1, h - 1)

        // Paint bar.
        g2.setColor(VisorTheme.MEMORY_BAR_FOREGROUND_COLOR)
        g2.fillRect(0, 0, barW, h)
        g2.setColor(VisorTheme.MEMORY_BAR_BORDER_COLOR)
        g2.drawLine(barW - 1, 0, barW - 1, h - 1)

        // Draw message.
        val msg = ("%1$dMB of %2$dMB" format(used / VisorFormat.MB, total / VisorFormat.MB)).toCharArray

        setToolTipText(xmlElementToString(
            <html>
                <b>Used</b> {"\u27af"} {VisorFormat.number(used / VisorFormat.KB)}KB<br/>
                <b>Total</b> {"\u27af"} {VisorFormat.number(total / VisorFormat.KB)}KB<br/>
            </html>
        ))

        g2.setFont(FONT)

        val msgW = g2.getFontMetrics.charsWidth(msg, 0, msg.length)

        if (msgW < w) {
            g2.setColor(VisorTheme.MEMORY_BAR_FONT_COLOR)
            g2.drawChars(msg, 0, msg.length, (w - msgW) / 2, FONT.getSize + 3)
        }
    }
}
