/*
 * Holds one helper that colours a renderer component for a table row from theme colours. Selected
 * rows get the active or inactive selection colours, chosen by the active flag, which defaults to
 * true. Unselected rows alternate their background by row parity.
 */
package org.renvano.visor.gui.common.renderers

import javax.swing._
import org.renvano.visor.gui.plaf.VisorTheme

/**
 * Mixin for renderers with setup background for odd and even rows.
 */
trait VisorOddEvenRendered {
    /**
     * Setup background for odd and even rows.
     *
     * @param render Component to set up.
     * @param row Row index.
     * @param isSel Whether or not item is selected.
     * @param active Focus flag.
     */
    def setOddEvenRowBackground(render: JComponent, row: Int, isSel: Boolean, active: Boolean = true) {
        // Without opacity the component may skip painting the background set below.
        render.setOpaque(true)

        render.setBackground(
            if (isSel) {
                if (active)
                    VisorTheme.TABLE_SEL_BG_COLOR
                else
                    VisorTheme.TABLE_SEL_BG_INACTIVE_COLOR
            }
            else {
                // Rows 0, 2 and 4 take the even colour; rows 1 and 3 take the odd one.
                if (row % 2 == 0)
                    VisorTheme.TABLE_BG_EVEN_COLOR
                else
                    VisorTheme.TABLE_BG_ODD_COLOR
            }
        )

        // The foreground follows the same selection rule, but all unselected rows share one colour
        // whatever their parity.
        render.setForeground(
            if (isSel) {
                if (active)
                    VisorTheme.TABLE_SEL_FG_COLOR
                else
                    VisorTheme.TABLE_SEL_FG_INACTIVE_COLOR
            }
            else
                VisorTheme.PLAF_TABLE_FG_COLOR
        )
    }
}
