/*
 * Picks the icon for a ping status cell. Pending rows get an animated icon, and finished rows get
 * a static success or error icon.
 */
package org.renvano.visor.gui.dialogs.ping

import javax.swing._
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.renderers.VisorAnimatedCellRenderer
import VisorAnimatedCellRenderer._
import org.renvano.visor.gui.dialogs.ping.VisorPingStatus._

/**
 * Ping status renderer.
 */
private[ping] class VisorPingStatusRenderer extends VisorAnimatedCellRenderer {
    @impl def icon(status: AnyRef, tbl: JTable, row: Int, col: Int): Icon = {
        // The cast throws if the cell holds anything other than a ping status value.
        status.asInstanceOf[VisorPingStatus] match {
            case PENDING => animatedIcon(tbl, row, col)
            case SUCCESS => icon(row, col, OK_ICO)
            case FAILED => icon(row, col, ERR_ICO)
        }
    }
}
