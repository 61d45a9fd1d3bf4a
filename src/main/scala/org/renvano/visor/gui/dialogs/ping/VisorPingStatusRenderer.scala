/*
 * Picks the icon for a ping status cell: an animation while pending, and the shared OK or error
 * icon once the ping has succeeded or failed.
 */
package org.renvano.visor.gui.dialogs.ping

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.renderers.VisorAnimatedCellRenderer
import VisorAnimatedCellRenderer._

import javax.swing._

/**
 * Renderer for ping status.
 */
private[ping] class VisorPingStatusRenderer extends VisorAnimatedCellRenderer {
    import VisorPingStatus._

    @impl override def icon(status: AnyRef, tbl: JTable, row: Int, col: Int): Icon = {
        // Any other value, null included, matches no case and throws a MatchError.
        status.asInstanceOf[VisorPingStatus] match {
            case PENDING => animatedIcon(tbl, row, col)
            case SUCCESS => regularIcon(row, col, OK_ICO)
            case FAILED => regularIcon(row, col, ERR_ICO)
        }
    }
}
