/*
 * A cell renderer that turns a clearing status into an icon: an animated icon while pending, and a
 * static OK or error icon once finished.
 */
package org.renvano.visor.gui.tabs.data.clear

import javax.swing.{Icon, JTable}
import org.renvano.visor.gui.common.renderers.VisorAnimatedCellRenderer
import org.renvano.visor.gui.common.renderers.VisorAnimatedCellRenderer._
import org.renvano.grid.util.scala.impl

/**
 * Renderer for caches clearing statuses.
 */
private[clear] class VisorClearCachesRenderer extends VisorAnimatedCellRenderer {
    @impl def icon(status: AnyRef, tbl: JTable, row: Int, col: Int): Icon =
        // The cell value is cast to a status value, and all three statuses are matched, so each
        // one maps to exactly one icon.
        status.asInstanceOf[VisorClearCachesStatus.Value] match {
            case VisorClearCachesStatus.PENDING => animatedIcon(tbl, row, col)
            case VisorClearCachesStatus.SUCCESS => icon(row, col, OK_ICO)
            case VisorClearCachesStatus.FAILED => icon(row, col, ERR_ICO)
        }
}
