package org.renvano.visor.gui.common

import java.awt.event._
import java.awt.Color
import javax.swing._
import javax.swing.event._

import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.plaf.VisorTheme
import org.renvano.visor.gui.VisorGuiUtils

/**
 * Visor GUI color swatch based check box.
 *
 * @param txt Text.
 * @param tipSelected Tip when selected.
 * @param tipUnselected Tip when unselected.
 * @param color Swatch color.
 * @param dx Left and right of the letter.
 * @param selected Initial selection.
 * @param onClick Function called when item is clicked.
 */
class VisorColorSwatchCheckBox(
    txt: String,
    tipSelected: String,
    tipUnselected: String,
    color: Color,
    dx: Int,
    selected: Boolean,
    onClick: => Unit) extends JPanel {
    {
        assert(txt != null)
        assert(tipSelected != null)
        assert(tipUnselected != null)
        assert(color != null)
    }

    /** Label. */
    private val lb = VisorStyledLabel(VisorGuiUtils.xmlElementToString(<html><font size="-2">{txt}</font></html>))

    lb.setOpaque(true)
    lb.setBackground(color)
    lb.setBorder(BorderFactory.createCompoundBorder(
        BorderFactory.createLineBorder(VisorGuiUtils.darker(color, 0.5)),
        BorderFactory.createEmptyBorder(0, dx, 0, dx)
    ))

    VisorMigLayoutHelper(this, "ins 2", "[]")
        .add(lb)

    setSelected(selected)

    /**
     * Mouse input adapter.
     */
    private val mouseLsnr = new MouseInputAdapter {
        override def mouseClicked(e: MouseEvent) {
            setSelected(!isSelected)

            onClick
        }
    }

    lb.addMouseListener(mouseLsnr)
    addMouseListener(mouseLsnr)

    /**
     * Updates border and tooltip based on selection.
     *
     * @param selected Check box selection.
     */
    private def setSelected(selected: Boolean) {
        val tip = if (selected) tipSelected else tipUnselected

        lb.setToolTipText(tip)
        setToolTipText(tip)

        setBorder(if (selected) VisorColorSwatchCheckBox.SELECTED_BORDER else VisorColorSwatchCheckBox.UNSELECTED_BORDER)
    }

    /**
     * Check box selection.
     *
     * @return `True` if selected, `false` otherwise.
     */
    def isSelected: Boolean = getBorder == VisorColorSwatchCheckBox.SELECTED_BORDER
}

/**
 * Color swatch check box companion object.
 */
object VisorColorSwatchCheckBox {
    /** Selected border. */
    private val SELECTED_BORDER = BorderFactory.createLineBorder(VisorTheme.COLOR_CHECK_BOX_SELECTED_BORDER_COLOR)

    /** Unselected border. */
    private val UNSELECTED_BORDER = BorderFactory.createEmptyBorder(1, 1, 1, 1)
}
