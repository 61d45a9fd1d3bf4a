/*
 * Customizes the Metal combo box with flat matte borders and its own sizing and padding of the
 * shown value. The static `createUI` is the factory the look and feel calls, and the instance
 * overrides adjust layout and painting.
 */
package org.renvano.visor.gui.plaf

import java.awt._
import javax.swing._
import javax.swing.border._
import javax.swing.plaf._
import javax.swing.plaf.basic._
import javax.swing.plaf.metal._

import VisorTheme._

/**
 * ComboBox UI.
 */
object VisorComboBoxUI {
    /**
     * The popup border has no top edge, so the list joins the field above it.
     */
    private final val POPUP_BORDER: MatteBorder =
        BorderFactory.createMatteBorder(0, 1, 1, 1, COMBO_BOX_POPUP_BORDER_COLOR)

    /**
     * The field border has no right edge, leaving that side to the arrow button.
     */
    private final val TEXT_FIELD_BORDER: MatteBorder =
        BorderFactory.createMatteBorder(1, 1, 1, 0, VisorPalette.LIGHT_GRAY)

    def createUI(component: JComponent): ComponentUI = new VisorComboBoxUI
}

/**
 * ComboBox UI.
 */
final class VisorComboBoxUI extends MetalComboBoxUI {
    override def installUI(c: JComponent) {
        super.installUI(c)

        arrowButton.setMargin(new Insets(0, 0, 0, 0))
    }

    override def paintCurrentValueBackground(g: Graphics, b: Rectangle, hasFocus: Boolean) {
        // Only the border is painted, so the value area gets no filled or focus background.
        VisorComboBoxUI.TEXT_FIELD_BORDER.paintBorder(comboBox, g, b.x, b.y, b.width, b.height)
    }

    override def getMinimumSize(c: JComponent): Dimension = {
        if (isMinimumSizeDirty) {
            // The height is at least 22 pixels and is recomputed only when the cache is dirty; a
            // copy is returned so callers cannot change the cache.
            cachedMinimumSize.setSize(super.getMinimumSize(c).width, java.lang.Math.max(COMBO_HEIGHT, getDisplaySize.height))
        }

        new Dimension(cachedMinimumSize)
    }

    override def paintCurrentValue(g: Graphics, bounds: Rectangle, hasFocus: Boolean) {
        // Setting the client property "combo.extraPadding" to TRUE insets the value by 2 pixels
        // and narrows it by 5; otherwise it widens by one pixel to the left.
        if (comboBox.getClientProperty("combo.extraPadding") == java.lang.Boolean.TRUE) {
            bounds.x += 2

            bounds.width -= 5
        }
        else {
            bounds.x -= 1

            bounds.width += 1
        }

        // `false` is passed so the value is never painted in its focused style.
        super.paintCurrentValue(g, bounds, false)
    }

    override def createPopup(): ComboPopup = {
        val p = super.createPopup()

        p.asInstanceOf[JComponent].setBorder(VisorComboBoxUI.POPUP_BORDER)

        p
    }
}
