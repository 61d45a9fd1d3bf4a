/*
 * Renders list entries given as (text, icon) pairs on one reused styled label. Text longer than
 * maxLen keeps only its last maxLen characters behind "...", while tipMk gets the full text for
 * the tooltip. Selection picks the VisorTheme combo box colors. A null entry leaves the label
 * exactly as the previous entry set it.
 */
package org.renvano.visor.gui.common.renderers

import org.renvano.grid.util.scala.impl
import javax.swing.border.EmptyBorder
import org.renvano.visor.gui.common.VisorStyledLabel
import org.renvano.visor.gui.plaf.VisorTheme
import javax.swing.{ImageIcon, JComponent, JList, ListCellRenderer}

/**
 * Rendered for text+icon list.
 */
class VisorTextIconListCellRenderer(maxLen: Int = -1, tipMk: ((String) => String) = (s: String) => s.toString)
    extends VisorStyledLabel with ListCellRenderer[(String, ImageIcon)] {

    // Opaque, so the selection and normal background colors are actually painted.
    setOpaque(true)
    setIconTextGap(0)

    @impl def getListCellRendererComponent(list: JList[_ <: (String, ImageIcon)], value: (String, ImageIcon),
        idx: Int, sel: Boolean, focus: Boolean): JComponent = {
        if (value != null) {
            val (txt, img) = value

            // A maxLen of -1 turns truncation off; with maxLen 5, "abcdefgh" shows as "...defgh".
            if (maxLen != -1 && txt.length > maxLen)
                setText("..." + txt.substring(txt.length - maxLen))
            else
                setText(txt)

            setToolTipText(tipMk(txt))

            setIcon(img)

            // Entries without an icon get a 5-pixel left inset; entries with an icon get no
            // border.
            setBorder(if (img == null) VisorTextIconListCellRenderer.BORDER else null)

            if (sel) {
                setBackground(VisorTheme.COMBO_BOX_SEL_BG_COLOR)
                setForeground(VisorTheme.COMBO_BOX_SEL_FG_COLOR)
            }
            else {
                setBackground(VisorTheme.PLAF_COMBO_BOX_BG_COLOR)
                setForeground(VisorTheme.PLAF_COMBO_BOX_FG_COLOR)
            }
        }

        this
    }
}

/**
 * Companion object.
 */
object VisorTextIconListCellRenderer {
    /** Form list item border. */
    private final val BORDER = new EmptyBorder(0, 5, 0, 0)
}
