/*
 * Tabbed pane UI delegate that paints a colored strip under the selected tab's area after the
 * normal Metal painting, for top and bottom placements only. When the tab pane has focus, the
 * strip gets a focus-colored outline. A toggle field, flipped while the focus indicator is
 * painted, decides when an extra repaint is requested.
 */
package org.renvano.visor.gui.plaf

import javax.swing._
import javax.swing.plaf._
import javax.swing.plaf.metal.MetalTabbedPaneUI
import java.awt._

/**
 * UI for tabbed pane.
 */
class VisorTabbedPaneUI extends MetalTabbedPaneUI {
    /**
     * Flipped on each focus-indicator paint of the selected tab, so only every second such paint
     * asks for a repaint.
     */
    private var isDirty = false

    /** @inheritdoc */
    override def paint(g: Graphics, c: JComponent) {
        super.paint(g, c)

        val selectedIndex = tabPane.getSelectedIndex

        // A selected index of -1 means no tab is selected, so nothing extra is drawn.
        if (selectedIndex >= 0) {
            // Translations and colors go to a copy, so the caller's Graphics state is left
            // unchanged.
            val g2 = g.create()

            try {
                // calcRect is reused as the output rectangle to avoid allocating one on each
                // paint.
                val tabRect = getTabBounds(selectedIndex, calcRect)

                val x = tabRect.x
                val y = tabRect.y
                val w = tabRect.width - 2
                val h = tabRect.height - 2

                // Left and right placements are not highlighted.
                tabPane.getTabPlacement match {
                    case SwingConstants.TOP =>
                        g2.translate(x, y)

                        g2.setColor(selectColor)

                        g2.fillRect(2, h, w, 3)

                        // With focus, the focus color fills the full strip, then selectColor fills
                        // one pixel in on each side, leaving a focus-colored outline.
                        if (tabPane.hasFocus) {
                            g2.setColor(focus)

                            g2.fillRect(2, h, w, 3)

                            g2.setColor(selectColor)

                            g2.fillRect(3, h, w - 2, 2)
                        }

                    case SwingConstants.BOTTOM =>
                        g2.translate(x, y - 1)

                        g2.setColor(selectColor)

                        g2.fillRect(2, 0, w, 2)

                        if (tabPane.hasFocus) {
                            g2.setColor(focus)

                            g2.fillRect(2, 0, w, 2)

                            g2.setColor(selectColor)

                            g2.fillRect(3, 1, w - 2, 1)
                        }

                    case _ =>
                }

            }
            finally {
                g2.dispose()
            }
        }
    }

    /** @inheritdoc */
    override protected def paintFocusIndicator(g: Graphics, tabPlacement: Int,
        rects: Array[Rectangle], tabIndex: Int, iconRect: Rectangle,
        textRect: Rectangle, isSelected: Boolean) {

        super.paintFocusIndicator(g, tabPlacement, rects, tabIndex,
            iconRect, textRect, isSelected)

        if (isSelected) {
            // From false, this sets true and repaints; that repaint's pass sets it back to false
            // and stops.
            isDirty = !isDirty

            if (isDirty) tabPane.repaint()
        }
    }
}

/**
 * Factory used by Swing to create the tabbed pane UI delegate.
 */
object VisorTabbedPaneUI {
    def createUI(component: JComponent): ComponentUI = new VisorTabbedPaneUI
}
