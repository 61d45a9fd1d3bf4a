/*
 * Maps a swap backup status to its table-cell icon: animated while pending, and a fixed icon for
 * that row and column once finished.
 */
package org.renvano.visor.gui.tabs.data.swap

import org.renvano.visor.gui.common.renderers.VisorAnimatedCellRenderer
import javax.swing.{Icon, JTable}
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.renderers.VisorAnimatedCellRenderer._
import VisorSwapBackupCachesStatus._

/**
 * Renderer for swap backup caches status.
 */
private[swap] class VisorSwapBackupCachesRenderer extends VisorAnimatedCellRenderer {
    @impl def icon(status: AnyRef, tbl: JTable, row: Int, col: Int): Icon = {
        // Any other enumeration value, or null, matches no case and throws MatchError.
        status.asInstanceOf[VisorSwapBackupCachesStatus.Value] match {
            case PENDING => animatedIcon(tbl, row, col)
            case SUCCESS => icon(row, col, OK_ICO)
            case FAILED => icon(row, col, ERR_ICO)

            // A disabled swap gets its own icon rather than the error one.
            case DISABLED => icon(row, col, DISABLED_ICO)
        }
    }
}
