/*
 * Picks the icon a table cell shows for a cache-compaction status: pending gets an animated icon
 * drawn for the table, while compacted and failed get static OK and error icons.
 */
package org.renvano.visor.gui.tabs.data.compact

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.renderers.VisorAnimatedCellRenderer
import org.renvano.visor.gui.tabs.data.compact.VisorCompactCachesStatus._

import javax.swing._

/**
 * Compact caches renderer.
 */
private[compact] class VisorCompactCachesRenderer extends VisorAnimatedCellRenderer {
    @impl override def icon(status: AnyRef, tbl: JTable, row: Int, col: Int): Icon = {
        // A non-Value object fails the cast with a ClassCastException, and another enumeration's
        // value fails the match.
        status.asInstanceOf[VisorCompactCachesStatus] match {
            case PENDING => animatedIcon(tbl, row, col)

            case SUCCESS => regularIcon(row, col, VisorAnimatedCellRenderer.OK_ICO)

            case FAILED => regularIcon(row, col, VisorAnimatedCellRenderer.ERR_ICO)
        }
    }
}
