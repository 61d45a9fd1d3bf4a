package org.renvano.visor.gui.common

import java.awt.Color
import java.awt.event.MouseEvent
import javax.swing.BorderFactory._
import javax.swing.event.MouseInputAdapter
import javax.swing._

import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.plaf.VisorTheme

/**
 * Color swatch check box component.
 *
 * @param txt Swatch text.
 * @param tipSelected Tooltip text for selected state.
 * @param tipUnselected Tooltip text for unselected state.
 * @param color Swatch color.
 * @param dx Border size.
 * @param selected Initial selection state.
 * @param onClick On click handler.
 */
class VisorColorSwatchCheckBox(
    txt: String,
    tipSelected: String,
    tipUnselected: String,
    color: Color,
    dx: Int,
    selected: Boolean,
    onClick: => Unit) extends JPanel {
    assert(txt != null)
    assert(tipSelected != null)
    assert(tipUnselected != null)
    assert(color != null)

    private[this] val lb = VisorStyledLabel(
        xmlElementToString(<html><font size="-2">{txt}</font></html>))

    lb.setOpaque(true)
    lb.setBackground(color)
    lb.setBorder(createCompoundBorder(
        createLineBorder(darker(color, 0.5)),
        createEmptyBorder(0, dx, 0, dx)))

    VisorMigLayoutHelper(this, "ins 2", "[]").
        add(lb)

    setSelected(selected)

    /**
     * Assigns selection state of this checkbox.
     * @param selected Selection state.
     */
    private[this] def setSelected(selected: Boolean) {
        val tip = if (selected) tipSelected else tipUnselected

        lb.setToolTipText(tip)

        setToolTipText(tip)
        setBorder(if (selected) VisorTheme.COLOR_SWATCH_CHECKBOX_SELECTED_BORDER else
            VisorTheme.COLOR_SWATCH_CHECKBOX_UNSELECTED_BORDER)
    }

    /**
     * Gets selection state of this checkbox.
     */
    def isSelected: Boolean =
        getBorder == VisorTheme.COLOR_SWATCH_CHECKBOX_SELECTED_BORDER

    private[this] val mouseLsnr = new MouseInputAdapter {
        override def mouseClicked(e: MouseEvent) {
            setSelected(!isSelected)

            onClick
        }
    }

    lb.addMouseListener(mouseLsnr)

    addMouseListener(mouseLsnr)
}
