package org.renvano.visor.gui.common.renderers

import javax.swing.{JComponent, JTable}

import org.renvano.visor.gui.common.table.VisorTable
import org.renvano.visor.gui.plaf.VisorTheme

/**
 * Odd greed lines cell renderer.
 */
trait VisorOddEvenTableRendered {
    /**
     *
     * @param tbl Table.
     * @param render Render.
     * @param row Row number.
     * @param isSel Selection flag.
     * @param activeOpt Active flag.
     * @param rowActive Whether row active or not.
     * @return Active flag used for rendering.
     */
    def setOddEvenRowBackground(
        tbl: JTable, render: JComponent,
        row: Int,
        isSel: Boolean,
        activeOpt: Option[Boolean] = None,
        rowActive: Boolean = true) = {
        render.setOpaque(true)

        // An explicit activeOpt wins. Otherwise a VisorTable supplies its own flag, and any other
        // JTable counts as active.
        val active = activeOpt.getOrElse(
            tbl match {
                case tbl: VisorTable => tbl.active
                case _ => true
            }
        )

        // Selection overrides striping. Unselected rows alternate by index, so row 0 takes the
        // even color.
        render.setBackground(
            if (isSel)
                if (active) VisorTheme.TABLE_SEL_BG_COLOR else VisorTheme.TABLE_SEL_BG_INACTIVE_COLOR
            else
                if (row % 2 == 0) VisorTheme.TABLE_BG_EVEN_COLOR else VisorTheme.TABLE_BG_ODD_COLOR
        )

        // rowActive dims only unselected text. Selected text follows table activity.
        render.setForeground(
            if (isSel)
                if (active) VisorTheme.TABLE_SEL_FG_COLOR else VisorTheme.TABLE_SEL_FG_INACTIVE_COLOR
            else
                if (rowActive) VisorTheme.PLAF_TABLE_FG_COLOR else VisorTheme.TABLE_FG_INACTIVE_COLOR
        )

        active
    }
}
