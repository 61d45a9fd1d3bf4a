/*
 * Renders String items of a Swing list on one reused styled label, setting its text, tooltip and
 * colours from each item and its selection state before returning the label itself.
 */
package org.renvano.visor.gui.common.renderers

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.VisorStyledLabel
import org.renvano.visor.gui.plaf.VisorTheme._
import javax.swing._

/**
 * Generic list cell renderer.
 *
 * @param maxLen Optional maximum text size.
 * @param tipMk Tooltip text maker.
 */
class VisorTextListCellRenderer(
    maxLen: Int = -1,
    tipMk: String => String = (s: String) => s.toString) extends VisorStyledLabel
    with ListCellRenderer[String] {
    // Opaque so the background chosen for each cell is painted.
    setOpaque(true)

    @impl def getListCellRendererComponent(list: JList[_ <: String], value: String,
        idx: Int, sel: Boolean, focus: Boolean): JComponent = {
        if (value != null) {
            if (maxLen != -1 && value.length > maxLen)
                // A maxLen of -1 turns the limit off; otherwise the tail is kept, so maxLen 5
                // turns "abcdefgh" into "...defgh".
                setText("..." + value.substring(value.length - maxLen))
            else
                setText(value)

            setToolTipText(tipMk(value))
        }
        else {
            setText("")
            setToolTipText(null)
        }

        if (sel) {
            setBackground(COMBO_BOX_SEL_BG_COLOR)
            setForeground(COMBO_BOX_SEL_FG_COLOR)
        }
        else {
            setBackground(PLAF_COMBO_BOX_BG_COLOR)
            setForeground(PLAF_COMBO_BOX_FG_COLOR)
        }

        this
    }
}
