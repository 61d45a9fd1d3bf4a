/*
 * A menu item border that keeps Metal's border for items sitting directly in a menu bar.
 * Elsewhere, an armed item or a selected JMenu gets top and bottom lines in the theme colour, and
 * any other item gets one highlight line down its left edge.
 */
package org.renvano.visor.gui.plaf

import java.awt._
import javax.swing._
import javax.swing.plaf.metal._

/**
  * Border for menu item.
  */
final class VisorMenuItemBorder extends MetalBorders.MenuItemBorder {
    override def paintBorder(c: Component, g: Graphics, x: Int, y: Int, w: Int, h: Int) {
        c.getParent match {
            case _: JMenuBar => super.paintBorder(c, g, x, y, w, h)
            case _ =>
                // Any parent other than a menu bar assumes a JMenuItem here; any other component
                // type fails the cast.
                val b = c.asInstanceOf[JMenuItem]
                val model = b.getModel

                // Drawing uses border-relative coordinates, and the matching translate below
                // restores the origin.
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
