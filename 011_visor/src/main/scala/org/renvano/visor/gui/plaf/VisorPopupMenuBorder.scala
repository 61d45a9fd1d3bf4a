/*
 * Replaces Metal's popup menu border with a single one-pixel rectangle in the theme colour.
 */
package org.renvano.visor.gui.plaf

import java.awt._
import javax.swing.plaf.metal._

/**
 * Popup menu border.
 */
final class VisorPopupMenuBorder extends MetalBorders.PopupMenuBorder {
    override def paintBorder(c: Component, g: Graphics, x: Int, y: Int, w: Int, h: Int) {
        g.translate(x, y)

        g.setColor(VisorTheme.POPUP_MENU_BORDER_COLOR)
        // Using w - 1 and h - 1 keeps the outline inside the painted bounds.
        g.drawRect(0, 0, w - 1, h - 1)

        g.translate(-x, -y)
    }
}
