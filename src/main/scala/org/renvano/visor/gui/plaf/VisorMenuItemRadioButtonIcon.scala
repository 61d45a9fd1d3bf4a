package org.renvano.visor.gui.plaf

import java.awt.{Graphics, Component}
import javax.swing.plaf.metal.MetalIconFactory
import javax.swing.{JMenuItem, Icon}

/**
 * Radio button menu item icon that draws its own selection mark.
 */
object VisorMenuItemRadioButtonIcon extends Icon {
    private val icon = MetalIconFactory.getRadioButtonMenuItemIcon

    /**
     * @param c Component.
     * @param g Graphics.
     * @param x x.
     * @param y y.
     */
    def paintIcon(c: Component, g: Graphics, x: Int, y: Int) {
        // The delegate draws first so the selection mark lands on top of it.
        icon.paintIcon(c, g, x, y)

        val b = c.asInstanceOf[JMenuItem]

        val model = b.getModel

        val isSelected = model.isSelected

        // The mark coordinates below are relative to the icon origin. The reverse translate
        // restores the shared Graphics for later painting.
        g.translate(x, y)

        if (isSelected) {
            g.setColor(VisorTheme.MENU_ITEM_CHECK_COLOR)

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
