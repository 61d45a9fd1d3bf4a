package org.renvano.visor.gui.common

import org.renvano.visor.gui.VisorGuiUtils
import VisorGuiUtils._
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import javax.swing._
import javax.swing.event._
import java.awt.event._
import java.awt._
import org.renvano.visor.gui.plaf.VisorTheme

/**
 * Color swatch check box.
 *
 * @param txt Text to appear in color swatch. Can be empty, but cannot be `null`.
 * @param tipSelected Tooltip to show when checkbox is selected.
 * @param tipUnselected Tooltip to show when checkbox is unselected.
 * @param color Color swatch color.
 * @param selected Initial selection state.
 * @param dx Horizontal margins.
 * @param onClick Call-back for check events.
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
        <html><font size="-2">{txt}</font></html>
    )

    lb.setOpaque(true)
    lb.setBackground(color)
    lb.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(darker(color, 0.5)),
        BorderFactory.createEmptyBorder(0, dx, 0, dx)))

    VisorMigLayoutHelper(this, "ins 2", "[]").
        add(lb)

    setSelected(selected)

    private[this] def setSelected(selected: Boolean) {
        val tip = if (selected) tipSelected else tipUnselected

        lb.setToolTipText(tip)
        setToolTipText(tip)
        setBorder(if (selected) VisorTheme.COLOR_SWATCH_CHECKBOX_SELECTED_BORDER else
            VisorTheme.COLOR_SWATCH_CHECKBOX_UNSELECTED_BORDER)
    }

    def isSelected = getBorder == VisorTheme.COLOR_SWATCH_CHECKBOX_SELECTED_BORDER

    private[this] val mouseLsnr = new MouseInputAdapter() {
        override def mouseClicked(e: MouseEvent) {
            setSelected(!isSelected)

            onClick
        }
    }

    lb.addMouseListener(mouseLsnr)
    addMouseListener(mouseLsnr)
}
