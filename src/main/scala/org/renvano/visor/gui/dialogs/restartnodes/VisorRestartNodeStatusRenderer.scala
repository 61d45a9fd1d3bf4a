/*
 * Picks the icon for a restart status cell: an animation while the node is restarting, then the
 * shared OK or error icon.
 */
package org.renvano.visor.gui.dialogs.restartnodes

import org.renvano.visor.gui.common.renderers.VisorAnimatedCellRenderer
import VisorAnimatedCellRenderer._

import javax.swing._

/**
 * Renderer for restart node status.
 */
private[restartnodes] class VisorRestartNodeStatusRenderer extends VisorAnimatedCellRenderer {
    import VisorRestartNodeStatus._

    override def icon(status: AnyRef, tbl: JTable, row: Int, col: Int): Icon = {
        // Any other value, null included, matches no case and throws a MatchError.
        status.asInstanceOf[VisorRestartNodeStatus] match {
            case RESTARTING => animatedIcon(tbl, row, col)
            case RESTARTED => regularIcon(row, col, OK_ICO)
            case FAILED => regularIcon(row, col, ERR_ICO)
        }
    }
}
