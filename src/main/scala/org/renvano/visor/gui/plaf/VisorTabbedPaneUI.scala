/*
 * Adds a colored bar to the selected tab after the standard Metal painting. The bar sits on the
 * tab's lower edge for TOP placement and its upper edge for BOTTOM, and is outlined in the focus
 * color while the pane has focus. paintFocusIndicator flips the shared isDirty flag to request
 * pane repaints, and createUI is the factory Swing calls.
 */
package org.renvano.visor.gui.plaf

import java.awt.{Rectangle, Graphics}
import javax.swing.JComponent
import javax.swing.plaf.ComponentUI
import javax.swing.plaf.metal.MetalTabbedPaneUI

class VisorTabbedPaneUI extends MetalTabbedPaneUI {
    /**
     * Flipped only by paintFocusIndicator for the selected tab; it starts false, so the first such
     * call requests a repaint.
     */
    private var isDirty = false

    override def paint(g: Graphics, c: JComponent) {
        super.paint(g, c)

        val selectedIndex = tabPane.getSelectedIndex

        if (selectedIndex >= 0) {
            // Draws on a copy so the translate and colors do not leak into later painting; the
            // finally block disposes it even if drawing throws.
            val g2 = g.create()
            try {
                val tabRect = getTabBounds(selectedIndex, calcRect)

                val (x, y, w, h) = (tabRect.x, tabRect.y, tabRect.width - 2, tabRect.height - 2)

                // Draw a selection bar along the edge of the selected tab.
                tabPane.getTabPlacement match {
                    case javax.swing.SwingConstants.TOP ⇒
                        g2.translate(x, y)

                        g2.setColor(selectColor)

                        g2.fillRect(2, h, w, 3)

                        if (tabPane.hasFocus) {
                            g2.setColor(focus)

                            // A focus fill followed by an inset selectColor fill leaves a
                            // one-pixel focus outline at the sides and bottom; with w 80, focus
                            // covers x 2 to 81 and the inner bar x 3 to 80.
                            g2.fillRect(2, h, w, 3)

                            g2.setColor(selectColor)

                            g2.fillRect(3, h, w - 2, 2)
                        }

                    case javax.swing.SwingConstants.BOTTOM ⇒
                        g2.translate(x, y - 1)

                        g2.setColor(selectColor)

                        g2.fillRect(2, 0, w, 2)

                        if (tabPane.hasFocus) {
                            g2.setColor(focus)

                            g2.fillRect(2, 0, w, 2)

                            g2.setColor(selectColor)

                            g2.fillRect(3, 1, w - 2, 1)
                        }

                    case _ ⇒
                }
            }
            finally {
                g2.dispose()
            }
        }
    }

    override protected def paintFocusIndicator(g: Graphics, tabPlacement: Int, rects: Array[Rectangle], tabIndex: Int,
        iconRect: Rectangle, textRect: Rectangle, isSelected: Boolean) {
        super.paintFocusIndicator(g, tabPlacement, rects, tabIndex, iconRect, textRect, isSelected)

        // Toggle the flag so the selected tab triggers a repaint only every other call.
        if (isSelected) {
            isDirty = !isDirty

            if (isDirty)
                tabPane.repaint()
        }
    }
}

object VisorTabbedPaneUI {
    def createUI(component: JComponent): ComponentUI = new VisorTabbedPaneUI
}
