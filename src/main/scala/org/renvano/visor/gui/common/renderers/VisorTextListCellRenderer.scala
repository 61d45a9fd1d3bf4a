/*
 * Renders plain strings in a Swing list or combo box by reusing one styled label. Each call sets
 * the text, a tooltip built by tipMk and theme colors picked by selection state, then returns the
 * label.
 */
package org.renvano.visor.gui.common.renderers

import javax.swing.{JComponent, JList, ListCellRenderer}

import org.renvano.visor.gui.common.VisorStyledLabel
import org.renvano.visor.gui.plaf.VisorTheme
import org.renvano.grid.util.scala.impl

/**
 * List cell renderer for text items.
 */
class VisorTextListCellRenderer(maxLen: Int = -1, tipMk: String => String = (x: String) => x.toString)
    extends VisorStyledLabel(maxLength = maxLen) with ListCellRenderer[String] {
    {
        setBorder(VisorTheme.TEXT_INSETS_BORDER)

        // Without opacity the background colors set below would not be painted.
        setOpaque(true)
    }

    @impl def getListCellRendererComponent(list: JList[_ <: String], value: String, idx: Int, sel: Boolean,
        focus: Boolean): JComponent = {
        // A null value shows a blank item.
        if (value != null) {
            setText(value)
            setToolTipText(tipMk(value))
        }
        else {
            setText("")
            setToolTipText(null)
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
