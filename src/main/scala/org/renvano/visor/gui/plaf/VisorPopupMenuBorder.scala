/*
 * Draws a popup menu's border as a one-pixel rectangle in the theme colour, replacing the Metal
 * border.
 */
package org.renvano.visor.gui.plaf

import java.awt.{Component, Graphics}
import javax.swing.plaf.metal.MetalBorders.PopupMenuBorder

final class VisorPopupMenuBorder extends PopupMenuBorder {
    /**
     * Paint border of popup menu.
     *
     * @param c Component.
     * @param g Graphics.
     * @param x X-coordinate.
     * @param y Y-coordinate.
     * @param w Width.
     * @param h Height.
     */
    override def paintBorder(c: Component, g: Graphics, x: Int, y: Int, w: Int, h: Int) {
        g.translate(x, y)

        g.setColor(VisorTheme.POPUP_MENU_BORDER_COLOR)
        // Subtracting one keeps the rectangle's right and bottom edges inside the w by h area.
        g.drawRect(0, 0, w - 1, h - 1)

        g.translate(-x, -y)
    }
}
