/*
 * Picks the icon for a restart status cell. While a node is still restarting its cell animates,
 * and then it shows a static success or error icon.
 */
package org.renvano.visor.gui.dialogs.restartnodes

import javax.swing._
import org.renvano.visor.gui.common.renderers.VisorAnimatedCellRenderer
import VisorAnimatedCellRenderer._
import org.renvano.visor.gui.dialogs.restartnodes.VisorRestartNodeStatus._

/**
 * Restart node status renderer.
 */
private[restartnodes] class VisorRestartNodeStatusRenderer extends VisorAnimatedCellRenderer {
    override def icon(status: AnyRef, tbl: JTable, row: Int, col: Int): Icon = {
        status.asInstanceOf[VisorRestartNodeStatus] match {
            // Only this in-progress state is animated; the other two are final.
            case RESTARTING => animatedIcon(tbl, row, col)
            case RESTARTED => icon(row, col, OK_ICO)
            case FAILED => icon(row, col, ERR_ICO)
        }
    }
}
