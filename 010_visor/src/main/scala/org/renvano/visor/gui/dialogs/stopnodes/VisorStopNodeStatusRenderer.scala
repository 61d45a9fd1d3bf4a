/*
 * Chooses a status cell's icon: animated while STOPPING, then the OK icon for STOPPED or the error
 * icon for FAILED.
 */
package org.renvano.visor.gui.dialogs.stopnodes

import javax.swing._
import org.renvano.visor.gui.common.renderers.VisorAnimatedCellRenderer
import VisorAnimatedCellRenderer._
import VisorStopNodeStatus._

/**
 * Renderer for node status.
 */
private[stopnodes] class VisorStopNodeStatusRenderer extends VisorAnimatedCellRenderer {
    override def icon(status: AnyRef, tbl: JTable, row: Int, col: Int): Icon = {
        // Cell values other than these statuses fail the cast or the match.
        status.asInstanceOf[VisorStopNodeStatus] match {
            case STOPPING => animatedIcon(tbl, row, col)
            case STOPPED => icon(row, col, OK_ICO)
            case FAILED => icon(row, col, ERR_ICO)
        }
    }
}
