/*
 * Shows heap use as a horizontal bar, with a button next to it that runs a garbage collection. A
 * java.util.Timer refreshes the bar every FREQ milliseconds, starting at once. The button's action
 * also refreshes the bar right after System.gc(). MemoryBar keeps the last figures it read and
 * draws from them in paintComponent, which also resets its tooltip.
 */
package org.renvano.visor.gui.statusbar

import java.awt._
import java.util.{TimerTask, Timer}
import javax.swing._
import javax.swing.border.{CompoundBorder, EmptyBorder, LineBorder}

import com.jidesoft.status.StatusBarItem
import com.jidesoft.swing.JideBoxLayout

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.VisorAction
import org.renvano.visor.gui.common.VisorJideButton
import org.renvano.visor.gui.plaf.VisorTheme._

/**
 * ==Overview==
 * Memory status bar item.
 */
class VisorStatusBarGcItem extends StatusBarItem {
    /**
     * Refresh period in milliseconds, passed to the timer as its period below.
     */
    private[this] val FREQ = 3000

    private[this] val timer = new Timer
    private[this] val memBar = new MemoryBar

    val border = new LineBorder(STATUS_BAR_BORDER_COLOR, 1)
    val margin = new EmptyBorder(0, 0, 0, 0)

    setBorder(new CompoundBorder(margin, border))

    private[this] val gcAct = VisorAction(
        tooltip = "<html>Click To Run <b>GC</b></html>",
        icon = "garbage2",
        body = _ => {
            System.gc()

            // Update memory bar after GC ran.
            memBar.update()
        }
    )

    // Add controls.
    setLayout(new JideBoxLayout(this, JideBoxLayout.X_AXIS, 0))

    add(memBar, JideBoxLayout.FIX)
    add(VisorJideButton(gcAct, 3), JideBoxLayout.FIX)

    // Schedule to update memory statistics every 3 seconds.
    timer.schedule(new TimerTask {
        override def run() {
            memBar.update()
        }
    }, 0, FREQ)

    /**
     * Identifier the status bar uses for this item.
     */
    @impl val getItemName = "visor.gc.status.bar.item"
}

/**
 * Bar showing used and total heap memory.
 */
private class MemoryBar extends JComponent {
    private[this] val FONT_BASE = UIManager.getFont("Button.font")
    private[this] val FONT = FONT_BASE.deriveFont(FONT_BASE.getSize2D * 0.8f)

    private[this] val KB = 1024
    private[this] val MB = KB * KB
    private[this] val rt = Runtime.getRuntime

    override val getPreferredSize = new Dimension(100, 20)

    private[this] var total = 0L
    private[this] var used = 0L

    /** Refreshes memory statistics and repaints the bar. */
    def update() {
        val t = rt.totalMemory
        // Used heap is the memory the JVM has reserved minus the free space within it. For
        // example, a total of 256 MB with 100 MB free gives 156 MB used.
        val u = t - rt.freeMemory

        SwingUtilities.invokeLater(new Runnable {
            def run() {
                total = t
                used = u

                repaint()
            }
        })
    }

    override def paintComponent(g: Graphics) {
        val g2 = g.asInstanceOf[Graphics2D]

        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)

        val w = getWidth
        val h = getHeight

        // The filled width is proportional to used/total. With w = 100 and 156 MB of 256 MB used,
        // the ratio is about 0.61, so barW is 60.
        val barW = (w * (used.toFloat / total.toFloat)).toInt

        // Paint order is background, right edge line, filled part, then a line at the fill's edge,
        // so the fill is drawn over the background.
        g.setColor(MEMORY_BAR_BACKGROUND_COLOR)

        g2.fillRect(0, 0, w, h)

        g2.setColor(MEMORY_BAR_BORDER_COLOR)

        g2.drawLine(w - 1, 0, w - 1, h - 1)

        g2.setColor(MEMORY_BAR_FOREGROUND_COLOR)

        g2.fillRect(0, 0, barW, h)

        g2.setColor(MEMORY_BAR_BORDER_COLOR)

        g2.drawLine(barW - 1, 0, barW - 1, h - 1)

        // Integer division truncates to whole megabytes, so 156 MB of 256 MB shows "156M of 256M".
        val msg = "%1$dM of %2$dM".format(used / MB, total / MB).toCharArray

        // The tooltip uses kilobytes with grouping separators, for example 256 MB appears as
        // "262,144KB".
        setToolTipText("<html>Total: <b>%1$,dKB</b> Used: <b>%2$,dKB</b><html>".format(total / KB, used / KB))

        g2.setFont(FONT)

        val msgW = g2.getFontMetrics().charsWidth(msg, 0, msg.length)

        // The label is drawn only when it fits the width. It is centered horizontally, with its
        // baseline at the font size plus 3 pixels.
        if (msgW < w) {
            g2.setColor(MEMORY_BAR_FONT_COLOR)

            g2.drawChars(msg, 0, msg.length, (w - msgW) / 2, FONT.getSize + 3)
        }
    }
}
