/*
 * Chooses the icon for a GGFS reset metrics status cell: animated while the reset is pending, then
 * a fixed OK or error icon once it finishes.
 */
package org.renvano.visor.gui.tabs.ggfs

import org.renvano.visor.gui.common.renderers.VisorAnimatedCellRenderer
import org.renvano.visor.gui.common.renderers.VisorAnimatedCellRenderer._
import javax.swing.{Icon, JTable}
import org.renvano.grid.util.scala.impl
import VisorGgfsResetMetricsStatus._

/**
 * Renderer for GGFS reset metrics status.
 */
private class VisorGgfsResetMetricsStatusRenderer extends VisorAnimatedCellRenderer {
    @impl override def icon(status: AnyRef, tbl: JTable, row: Int, col: Int): Icon = {
        // Only these three statuses are handled; anything else, null included, throws MatchError.
        status.asInstanceOf[VisorGgfsResetMetricsStatus.Value] match {
            case PENDING => animatedIcon(tbl, row, col)
            case SUCCESS => regularIcon(row, col, OK_ICO)

            case FAILED => regularIcon(row, col, ERR_ICO)
        }
    }
}
