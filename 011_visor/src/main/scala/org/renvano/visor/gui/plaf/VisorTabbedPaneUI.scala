/*
 * Metal tabbed pane look that draws a coloured strip along the selected tab's edge, can drop the
 * content border, and uses custom scroll buttons. installUI sets the border flag once, and both
 * getContentBorderInsets and paintContentBorder read it, so layout space and painting stay in
 * step. paint adds the strip on top of the normal Metal painting, and paintFocusIndicator may ask
 * for an extra repaint when the selected tab draws its focus.
 */
package org.renvano.visor.gui.plaf

import javax.swing.{JButton, JComponent}
import javax.swing.SwingConstants.{TOP, BOTTOM}
import javax.swing.plaf.ComponentUI
import javax.swing.plaf.metal.MetalTabbedPaneUI
import java.awt.{Insets, Rectangle, Graphics}
import org.renvano.visor.gui.common.VisorTabbedPaneButton
import org.renvano.visor.gui.tabs.VisorTabbedNoBorders

/**
 * Tabbed pane UI delegate.
 */
class VisorTabbedPaneUI extends MetalTabbedPaneUI {
    /** For focus repaint. */
    private var isDirty: Boolean = false

    /** Whether content border is painted. */
    private var withContentBorder: Boolean = true

    /** @inheritdoc */
    override def installUI(c: JComponent) {
        super.installUI(c)

        // Must follow super.installUI, since the superclass sets tabPane from c there.
        withContentBorder = !tabPane.isInstanceOf[VisorTabbedNoBorders]
    }

    /** @inheritdoc */
    override def paint(g: Graphics, c: JComponent) {
        super.paint(g, c)

        val selectedIndex = tabPane.getSelectedIndex

        if (selectedIndex >= 0) {
            // A copy of the graphics keeps translate and colour changes away from the caller; the
            // finally block disposes it.
            val g2 = g.create

            try {
                // getTabBounds fills the shared calcRect rectangle from the superclass.
                val tabRect = getTabBounds(selectedIndex, calcRect)

                val x = tabRect.x
                val y = tabRect.y
                // Width and height are cut by 2; e.g. an 80x24 top tab gets a strip at y=22, x
                // from 2, 78 wide and 3 tall.
                val w = tabRect.width - 2
                val h = tabRect.height - 2

                // Additional code for moving tab selection indicators.
                tabPane.getTabPlacement match {
                    case TOP =>
                        g2.translate(x, y)

                        g2.setColor(selectColor)
                        g2.fillRect(2, h, w, 3)

                        // The strip is filled in focus colour, then an inset in select colour,
                        // leaving a 1-pixel focus edge on the left, right and bottom.
                        if (tabPane.hasFocus) {
                            g2.setColor(focus)
                            g2.fillRect(2, h, w, 3)
                            g2.setColor(selectColor)
                            g2.fillRect(3, h, w - 2, 2)
                        }

                    case BOTTOM =>
                        g2.translate(x, y - 1)

                        g2.setColor(selectColor)
                        g2.fillRect(2, 0, w, 2)

                        if (tabPane.hasFocus) {
                            g2.setColor(focus)
                            g2.fillRect(2, 0, w, 2)
                            g2.setColor(selectColor)
                            g2.fillRect(3, 1, w - 2, 1)
                        }

                    // Left and right placements get no strip.
                    case _ =>
                        // No-op.
                }
            }
            finally {
                g2.dispose()
            }
        }
    }

    /** @inheritdoc */
    override protected def paintFocusIndicator(g: Graphics, tabPlacement: Int, rects: Array[Rectangle], tabIndex: Int,
        iconRect: Rectangle, textRect: Rectangle, isSelected: Boolean) {
        super.paintFocusIndicator(g, tabPlacement, rects, tabIndex, iconRect, textRect, isSelected)

        if (isSelected) {
            // The flag flips on each selected-tab call, so repaint is requested only on every
            // other call.
            isDirty = !isDirty

            if (isDirty)
                tabPane.repaint()
        }
    }

    /** @inheritdoc */
    override def createScrollButton(direction: Int): JButton = new VisorTabbedPaneButton(direction)

    /** @inheritdoc */
    override protected def getContentBorderInsets(tabPlacement: Int): Insets = {
        if (withContentBorder)
            super.getContentBorderInsets(tabPlacement)
        else
            // Zero insets let the content fill the whole area when there is no border.
            new Insets(0, 0, 0, 0)
    }

    /** @inheritdoc */
    override def paintContentBorder(g: Graphics, tabPlacement: Int, selectedIndex: Int) {
        if (withContentBorder)
            super.paintContentBorder(g, tabPlacement, selectedIndex)
    }
}

/**
 * UI factory to plug into Java Swing so that it can pick this UI for our usage.
 */
object VisorTabbedPaneUI {
    def createUI(component: JComponent): ComponentUI = new VisorTabbedPaneUI
}
