/*
 * Renders (text, icon) pairs in a Swing list or combo box by reusing one styled label. Each call
 * loads the pair's text, its tooltip from tipMk and its icon, then picks theme colors by selection
 * state and returns the label.
 */
package org.renvano.visor.gui.common.renderers

import javax.swing.{ImageIcon, JComponent, JList, ListCellRenderer}

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.VisorStyledLabel
import org.renvano.visor.gui.plaf.VisorTheme

/**
 * List cell renderer for items of text with icon.
 */
class VisorTextIconListCellRenderer(maxLen: Int = -1, tipMk: String => String = (x: String) => x.toString)
    extends VisorStyledLabel(maxLength = maxLen) with ListCellRenderer[(String, ImageIcon)] {
    {
        setBorder(VisorTheme.TEXT_INSETS_BORDER)

        // Opaque, so the background colors set for each item are painted.
        setOpaque(true)
    }

    @impl def getListCellRendererComponent(list: JList[_ <: (String, ImageIcon)], value: (String, ImageIcon),
        idx: Int, sel: Boolean, focus: Boolean): JComponent = {
        // A null value shows a blank item.
        if (value != null) {
            val (txt, img) = value

            setText(txt)
            setToolTipText(tipMk(txt))
            setIcon(img)
        }
        else {
            setText("")
            setToolTipText(null)
            setIcon(null)
        }

        if (sel) {
            setBackground(VisorTheme.COMBO_BOX_SEL_BG_COLOR)
            setForeground(VisorTheme.COMBO_BOX_SEL_FG_COLOR)
        }
        else {
            setBackground(VisorTheme.PLAF_COMBO_BOX_BG_COLOR)
            setForeground(VisorTheme.PLAF_COMBO_BOX_FG_COLOR)
        }

        this
    }
}
