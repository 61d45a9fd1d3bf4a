/*
 * Picks the status-column icon for each row of the stop-nodes table. A node that is still stopping
 * gets an animated icon. A node that has stopped or failed gets a fixed OK or error icon.
 */
package org.renvano.visor.gui.dialogs.stopnodes

import javax.swing.{Icon, JTable}

import org.renvano.visor.gui.common.renderers.VisorAnimatedCellRenderer
import org.renvano.visor.gui.common.renderers.VisorAnimatedCellRenderer._

/**
 * Renderer for Stop Nodes dialog status table.
 */
private[stopnodes] class VisorStopNodeStatusRenderer extends VisorAnimatedCellRenderer {
    import VisorStopNodeStatus._

    override def icon(status: AnyRef, tbl: JTable, row: Int, col: Int): Icon = {
        // The cell value must be a VisorStopNodeStatus, or the cast throws ClassCastException. All
        // three values are matched, so no MatchError can occur.
        status.asInstanceOf[VisorStopNodeStatus] match {
            case STOPPING => animatedIcon(tbl, row, col)
            case STOPPED => regularIcon(row, col, OK_ICO)
            case FAILED => regularIcon(row, col, ERR_ICO)
        }
    }
}
