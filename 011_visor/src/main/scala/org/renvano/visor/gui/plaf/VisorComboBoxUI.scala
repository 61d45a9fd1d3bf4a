/*
 * Metal combo box UI with Visor theme borders and disabled color, a flush arrow button and a
 * minimum size capped at 200 by 22 pixels. createUI returns a new instance for each component.
 */
package org.renvano.visor.gui.plaf

import java.awt._
import javax.swing._
import javax.swing.plaf._
import javax.swing.plaf.metal._
import javax.swing.plaf.basic.ComboPopup

/**
 * Combo box UI.
 */
object VisorComboBoxUI {
    /**
     * Create UI.
     *
     * @param component Component
     * @return UI.
     */
    def createUI(component: JComponent): ComponentUI = {
        new VisorComboBoxUI()
    }
}

/**
 * Combo box UI.
 */
final class VisorComboBoxUI extends MetalComboBoxUI {
    /** @inheritdoc */
    override def installUI(c: JComponent) {
        super.installUI(c)

        // Runs after super.installUI, which creates arrowButton.
        arrowButton.setMargin(new Insets(0, 0, 0, 0))
    }

    /** @inheritdoc */
    override def paintCurrentValueBackground(g: Graphics, b: Rectangle, hasFocus: Boolean) {
        // Only the disabled background color is set here, so an enabled box fills with whatever
        // color the graphics already holds.
        if (!comboBox.isEnabled)
            g.setColor(VisorTheme.PLAF_COMBO_BOX_BG_COLOR)

        g.fillRect(b.x, b.y, b.width, b.height)

        VisorTheme.COMBOBOX_BORDER.paintBorder(comboBox, g, b.x, b.y, b.width, b.height)
    }

    /** @inheritdoc */
    override def getMinimumSize(c: JComponent) = {
        // The size is recomputed only while the dirty flag is set, e.g. an inherited minimum width
        // of 350 becomes 200 by 22. A copy is returned so callers cannot change the cache.
        if (isMinimumSizeDirty) {
            // Do not allow minimum width more than 200px.
            cachedMinimumSize.setSize(math.min(200, super.getMinimumSize(c).width), 22)
        }

        new Dimension(cachedMinimumSize)
    }

    /** @inheritdoc */
    override def paintCurrentValue(g: Graphics, bounds: Rectangle, hasFocus: Boolean) {
        // Insets the value 2px on the left and 3px on the right by mutating the passed rectangle,
        // and focus is never painted.
        bounds.x += 2
        bounds.width -= 5

        super.paintCurrentValue(g, bounds, false)
    }

    /** @inheritdoc */
    override protected def createPopup(): ComboPopup = {
        val p = super.createPopup()

        // Assumes the popup is a JComponent, otherwise the cast throws ClassCastException.
        p.asInstanceOf[JComponent].setBorder(VisorTheme.COMBOBOX_POPUP_BORDER)

        p
    }

    /** @inheritdoc */
    override def createEditor() = {
        val editor = super.createEditor()

        editor.getEditorComponent match {
            case comp: JComponent => comp.setBorder(VisorTheme.COMBOBOX_TEXT_FIELD_BORDER)
            case _ => // No-op.
        }

        editor
    }
}
