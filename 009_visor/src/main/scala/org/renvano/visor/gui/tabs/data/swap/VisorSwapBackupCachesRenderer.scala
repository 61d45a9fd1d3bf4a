/*
 * Draws the status cell of the swap-backup table as an icon chosen from the row's
 * VisorSwapBackupCachesStatus value.
 */
package org.renvano.visor.gui.tabs.data.swap

import javax.swing.{Icon, JTable}
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.renderers.VisorAnimatedCellRenderer

/**
 * Renderer for Swap Backups For Caches table with use animated icons.
 */
private[swap] class VisorSwapBackupCachesRenderer extends VisorAnimatedCellRenderer {
    @impl override def icon(status: AnyRef, tbl: JTable, row: Int, col: Int): Icon = {
        // Only a pending row gets an animated icon. Every finished state maps to a fixed icon, and
        // all four enumeration values are covered.
        status match {
            case VisorSwapBackupCachesStatus.PENDING  => animatedIcon(tbl, row, col)
            case VisorSwapBackupCachesStatus.SUCCESS => icon(row, col, VisorAnimatedCellRenderer.OK_ICO)
            case VisorSwapBackupCachesStatus.FAILED => icon(row, col, VisorAnimatedCellRenderer.ERR_ICO)
            case VisorSwapBackupCachesStatus.DISABLED => icon(row, col, VisorAnimatedCellRenderer.DISABLED_ICO)
        }
    }
}
