/*
 * Draws menu item borders. Items sitting directly in a menu bar keep the Metal border. Other items
 * get horizontal lines above and below when armed, or when they are a selected menu, and otherwise
 * a single highlight line down the left edge.
 */
package org.renvano.visor.gui.plaf

import javax.swing.JMenu
import javax.swing.plaf.metal.MetalBorders.MenuItemBorder
import java.awt.{Component, Graphics}
import javax.swing.{JMenuItem, JMenuBar}
import javax.swing.plaf.metal.MetalLookAndFeel

/**
 * Special border for menu items.
 */
final class VisorMenuItemBorder extends MenuItemBorder {
    override def paintBorder(c: Component, g: Graphics, x: Int, y: Int, w: Int, h: Int) {
        if (c.getParent.isInstanceOf[JMenuBar])
            super.paintBorder(c, g, x, y, w, h)
        else {
            // The cast assumes every component reaching this branch is a JMenuItem.
            val b = c.asInstanceOf[JMenuItem]

            val model = b.getModel

            // Drawing uses coordinates relative to the border origin; the translate at the end
            // restores the Graphics origin for later painting.
            g.translate(x, y)

            if (model.isArmed || c.isInstanceOf[JMenu] && model.isSelected) {
                g.setColor(VisorTheme.MENU_ITEM_BORDER_COLOR)
                g.drawLine(0, 0, w - 1, 0)
                g.drawLine(0, h - 1, w - 1, h - 1)
            }
            else {
                g.setColor(MetalLookAndFeel.getPrimaryControlHighlight)
                g.drawLine(0, 0, 0, h - 1)
            }

            g.translate(-x, -y)
        }
    }
}
