package org.renvano.visor.gui.common

import java.awt.Color
import java.awt.event.MouseEvent

import javax.swing.event.MouseInputAdapter
import javax.swing.{BorderFactory, JPanel}
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.plaf.VisorTheme._

/**
 * GUI component combining color swatch and selectable check box.
 *
 * @param txt Text for check box.
 * @param tipSelected Tool tip text for selected state.
 * @param tipUnselected Tool tip text for un-selected state.
 * @param color Color swatch to show.
 * @param selected Initial selection state.
 * @param dx Horizontal padding of swatch.
 * @param onClick Handler for click event.
 */
class VisorColorSwatchCheckBox(
    txt: String,
    tipSelected: String,
    tipUnselected: String,
    color: Color,
    dx: Int,
    selected: Boolean,
    onClick: => Unit
) extends JPanel {
    assert(txt != null)
    assert(tipSelected != null)
    assert(tipUnselected != null)
    assert(color != null)

    private[this] def setSelected(selected: Boolean) {
        val tip = if (selected) tipSelected else tipUnselected

        lb.setToolTipText(tip)
        setToolTipText(tip)

        setBorder(if (selected) COLOR_SWATCH_CHECKBOX_SELECTED_BORDER else COLOR_SWATCH_CHECKBOX_UNSELECTED_BORDER)
    }

    def isSelected = {
        getBorder == COLOR_SWATCH_CHECKBOX_SELECTED_BORDER
    }

    private[this] val lb = VisorStyledLabel(xmlElementToString(<html><font size="-2">{txt}</font></html>))

    lb.setOpaque(true)
    lb.setBackground(color)
    lb.setBorder(
        BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(darker(color, 0.5)),
            BorderFactory.createEmptyBorder(0, dx, 0, dx)
        )
    )

    VisorMigLayoutHelper(this, "ins 2", "[]").add(lb)

    setSelected(selected)

    private[this] val mouseLsnr = new MouseInputAdapter() {
        override def mouseClicked(e: MouseEvent) {
            setSelected(!isSelected)

            onClick
        }
    }

    lb.addMouseListener(mouseLsnr)
    addMouseListener(mouseLsnr)
}
