/*
 * Paints the Metal radio menu item icon, then overlays a dot in the theme check colour when the
 * item is selected. Its size is the Metal icon's size.
 */
package org.renvano.visor.gui.plaf

import java.awt._
import javax.swing._
import javax.swing.plaf.metal._

/**
 * Radio menu item icon.
 */
object VisorMenuItemRadioButtonIcon extends Icon {
    private val icon = MetalIconFactory.getRadioButtonMenuItemIcon()

    def paintIcon(c: Component, g: Graphics, x: Int, y: Int) {
        icon.paintIcon(c, g, x, y)

        // The component must be a JMenuItem, or the cast throws.
        val b = c.asInstanceOf[JMenuItem]
        val model = b.getModel
        val isSelected = model.isSelected

        g.translate(x, y)

        if (isSelected) {
            g.setColor(VisorTheme.MENU_ITEM_CHECK_COLOR)

            // Five rows spanning columns 2 to 6 and rows 2 to 6 form a rounded 5 by 5 dot.
            g.drawLine(3, 2, 5, 2)
            g.drawLine(2, 3, 6, 3)
            g.drawLine(2, 4, 6, 4)
            g.drawLine(2, 5, 6, 5)
            g.drawLine(3, 6, 5, 6)
        }

        g.translate(-x, -y)
    }

    def getIconWidth(): Int = icon.getIconWidth

    def getIconHeight(): Int = icon.getIconHeight
}
