/*
 * Draws a reset status cell as an icon: an animated icon while the node is still pending, then an
 * OK or error icon once it has finished.
 */
package org.renvano.visor.gui.tabs.data

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.renderers.VisorAnimatedCellRenderer
import org.renvano.visor.gui.common.renderers.VisorAnimatedCellRenderer._

import javax.swing._

import VisorCacheResetMetricsStatus._

/**
 * Renderer for status of reset cache metrics process.
 */
class VisorCacheResetMetricsStatusRenderer extends VisorAnimatedCellRenderer {
    @impl override protected def icon(status: Any, tbl: JTable, row: Int, col: Int): Icon = {
        // The column value is expected to be a status enumeration value, as returned for column 2
        // by the row's value method.
        status.asInstanceOf[VisorCacheResetMetricsStatus] match {
            case PENDING => animatedIcon(tbl, row, col)
            case SUCCESS => icon(row, col, OK_ICO)
            case FAILED => icon(row, col, ERR_ICO)
        }
    }
}
