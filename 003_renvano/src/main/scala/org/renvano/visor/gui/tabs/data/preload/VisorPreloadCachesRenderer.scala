/*
 * Picks the icon a table cell shows for a preload status, with one case for each of the four enum
 * values, so no status falls through.
 */
package org.renvano.visor.gui.tabs.data.preload

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.renderers.VisorAnimatedCellRenderer
import org.renvano.visor.gui.tabs.data.preload.VisorPreloadCachesStatus._

import javax.swing._

/**
 * Preload caches renderer.
 */
private[preload] class VisorPreloadCachesRenderer extends VisorAnimatedCellRenderer {
    @impl def icon(status: AnyRef, tbl: JTable, row: Int, col: Int): Icon = {
        // The cast only checks the erased Value type, so a value from another enumeration gets
        // past it but matches no case and throws a MatchError.
        status.asInstanceOf[VisorPreloadCachesStatus] match {
            // Only the pending case passes the table, since the animated icon is tied to the table
            // as well as to the position.
            case PENDING => animatedIcon(tbl, row, col)

            case SUCCESS => icon(row, col, VisorAnimatedCellRenderer.OK_ICO)

            case UNSUPPORTED => icon(row, col, VisorAnimatedCellRenderer.DISABLED_ICO)

            case FAILED => icon(row, col, VisorAnimatedCellRenderer.ERR_ICO)
        }
    }
}
