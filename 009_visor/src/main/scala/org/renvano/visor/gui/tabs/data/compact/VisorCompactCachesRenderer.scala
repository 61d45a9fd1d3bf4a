/*
 * Chooses each status cell's icon: an animation while pending, an OK icon on success and an error
 * icon on failure.
 */
package org.renvano.visor.gui.tabs.data.compact

import javax.swing.{Icon, JTable}
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.renderers.VisorAnimatedCellRenderer
import org.renvano.visor.gui.common.renderers.VisorAnimatedCellRenderer._

/**
 * Compact caches renderer.
 */
private[compact] class VisorCompactCachesRenderer extends VisorAnimatedCellRenderer {
    @impl override def icon(status: AnyRef, tbl: JTable, row: Int, col: Int): Icon = {
        // The cell value must be a status Value, and the match covers all three enum values.
        status.asInstanceOf[VisorCompactCachesStatus.Value] match {
            case VisorCompactCachesStatus.PENDING => animatedIcon(tbl, row, col)
            case VisorCompactCachesStatus.SUCCESS => icon(row, col, OK_ICO)
            case VisorCompactCachesStatus.FAILED => icon(row, col, ERR_ICO)
        }
    }
}
