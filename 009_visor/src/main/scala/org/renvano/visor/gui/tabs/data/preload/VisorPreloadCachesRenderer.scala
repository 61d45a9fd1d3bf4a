/*
 * Chooses the status-column icon for each preload row: an animated icon while the row is pending,
 * and a fixed icon for success, unsupported or failure. The row and column are passed so the right
 * cell is redrawn.
 */
package org.renvano.visor.gui.tabs.data.preload

import javax.swing._

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.renderers.VisorAnimatedCellRenderer
import org.renvano.visor.gui.common.renderers.VisorAnimatedCellRenderer._
import VisorPreloadCachesStatus._

/**
 * Renderer for status of preload caches.
 */
private[preload] class VisorPreloadCachesRenderer extends VisorAnimatedCellRenderer {
    @impl def icon(status: AnyRef, tbl: JTable, row: Int, col: Int): Icon = status match {
        case PENDING => animatedIcon(tbl, row, col)
        case SUCCESS => icon(row, col, OK_ICO)
        case UNSUPPORTED => icon(row, col, DISABLED_ICO)
        case FAILED => icon(row, col, ERR_ICO)
    }
}
