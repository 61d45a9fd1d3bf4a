/*
 * Picks the icon a table cell shows for a cache-clearing status: pending gets an animated icon
 * tied to the table, while cleared and failed get static OK and error icons.
 */
package org.renvano.visor.gui.tabs.data.clear

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.renderers.VisorAnimatedCellRenderer
import org.renvano.visor.gui.tabs.data.clear.VisorClearCachesStatus._

import javax.swing._

/**
 * Clear caches renderer.
 */
private[clear] class VisorClearCachesRenderer extends VisorAnimatedCellRenderer {
    @impl override def icon(status: AnyRef, tbl: JTable, row: Int, col: Int): Icon = {
        // A non-Value object fails the cast with a ClassCastException, and another enumeration's
        // value fails the match.
        status.asInstanceOf[VisorClearCachesStatus] match {
            case PENDING => animatedIcon(tbl, row, col)

            case SUCCESS => regularIcon(row, col, VisorAnimatedCellRenderer.OK_ICO)

            case FAILED => regularIcon(row, col, VisorAnimatedCellRenderer.ERR_ICO)
        }
    }
}
