/*
 * Chooses the icon for a status cell. PENDING shows an animation while the reset is still running,
 * and SUCCESS and FAILED show fixed icons. Any other value throws a MatchError.
 */
package org.renvano.visor.gui.tabs.ggfs

import javax.swing._

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.renderers._

/**
  * Renderer for PENDING, SUCCESS and FAILED states.
  */
class VisorGgfsResetMetricsStatusRenderer extends VisorAnimatedCellRenderer {
    import VisorGgfsResetMetricsStatus._

    @impl def icon(status: AnyRef, tbl: JTable, row: Int, col: Int): Icon = {
        status match {
            case PENDING => animatedIcon(tbl, row, col)
            case SUCCESS => icon(row, col, VisorAnimatedCellRenderer.OK_ICO)
            case FAILED => icon(row, col, VisorAnimatedCellRenderer.ERR_ICO)
        }
    }
}
