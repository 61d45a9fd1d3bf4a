package org.renvano.visor.gui.common.renderers

import javax.swing._

import org.renvano.visor.gui.plaf.VisorTheme._

/**
 * Simple trait to provide even/odd cells background coloring.
 */
trait VisorOddEvenRendered {
    /**
     * Sets component's background, foreground and opaque.
     *
     * @param render Component to update.
     * @param row Row in table.
     * @param isSel Whether cell is selected.
     */
    def setOddEvenRowBackground(render: JComponent, row: Int, isSel: Boolean) {
        // Without opacity the label would not paint the background set below.
        render.setOpaque(true)

        render.setBackground(
            if (isSel)
                TABLE_SEL_BG_COLOR
            else {
                // Row 0 and every other even row get the even color.
                if (row % 2 == 0) TABLE_BG_EVEN_COLOR else TABLE_BG_ODD_COLOR
            }
        )

        // The foreground is always set too, because the render component may be shared and keep
        // colors from the last cell.
        render.setForeground(if (isSel) TABLE_SEL_FG_COLOR else PLAF_TABLE_FG_COLOR)
    }
}
