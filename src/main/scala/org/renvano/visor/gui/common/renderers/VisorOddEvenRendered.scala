/*
 * Colors a table cell renderer component for a row. A selected cell gets a selection color pair
 * that depends on whether the table is active. An unselected cell alternates its background by row
 * parity. The resolved activity flag is returned so that callers can reuse it.
 */
package org.renvano.visor.gui.common.renderers

import javax.swing.{JTable, JComponent}
import org.renvano.visor.gui.common.table.VisorTable
import org.renvano.visor.gui.plaf.VisorTheme._

/**
 * Rendered with customized row background for table rendering.
 */
trait VisorOddEvenRendered {
    /**
     * Overrides standard color scheme to introduce new background
     * and foreground colors for odd-even rendering and selection..
     *
     * @param tbl Table to override renderer for.
     * @param render Renderer to customize.
     * @param row Index of row.
     * @param isSel Whether or not cell selected.
     * @param activeOpt Optional component activity (will be taken from table, if any, if not shown).
     * @return Table's active state.
     */
    def setOddEvenRowBackground(tbl: JTable, render: JComponent, row: Int, isSel: Boolean,
        activeOpt: Option[Boolean] = None): Boolean = {
        // The component must be opaque, otherwise Swing does not paint the background set below.
        render.setOpaque(true)

        // An explicit activeOpt takes priority; otherwise a VisorTable reports its own state and
        // any other JTable counts as active.
        val active = activeOpt.getOrElse {
            tbl match {
                case visor: VisorTable => visor.active
                case _ => true
            }
        }

        render.setBackground {
            if (isSel)
                if (active) TABLE_SEL_BG_COLOR else TABLE_SEL_BG_INACTIVE_COLOR
            else
                // Row 0 or 4 gets the even color and row 3 gets the odd one.
                if (row % 2 == 0) TABLE_BG_EVEN_COLOR else TABLE_BG_ODD_COLOR
        }

        render.setForeground {
            if (isSel)
                if (active) TABLE_SEL_FG_COLOR else TABLE_SEL_FG_INACTIVE_COLOR
            else
                // Unselected cells share one foreground whatever the row parity.
                PLAF_TABLE_FG_COLOR
        }

        active
    }
}
