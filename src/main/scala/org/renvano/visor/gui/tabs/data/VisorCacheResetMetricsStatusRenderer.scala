/*
 * Picks the icon for a cache metrics reset status cell, animating it while the reset is pending
 * and switching to a still OK or error icon once it succeeds or fails.
 */
package org.renvano.visor.gui.tabs.data

import javax.swing.{Icon, JTable}
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.renderers.VisorAnimatedCellRenderer
import org.renvano.visor.gui.common.renderers.VisorAnimatedCellRenderer._
import org.renvano.visor.gui.tabs.data.VisorCacheResetMetricsStatus._

private class VisorCacheResetMetricsStatusRenderer extends VisorAnimatedCellRenderer {
    @impl override def icon(status: AnyRef, tbl: JTable, row: Int, col: Int): Icon = {
        // Cell values must be statuses of this enumeration; each of its three values has a case.
        status.asInstanceOf[VisorCacheResetMetricsStatus] match {
            case PENDING => animatedIcon(tbl, row, col)
            case SUCCESS => regularIcon(row, col, OK_ICO)
            case FAILED => regularIcon(row, col, ERR_ICO)
        }
    }
}
