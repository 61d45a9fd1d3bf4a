/*
 * Picks the status cell icon: an animated icon while the node is PENDING, then an OK or error icon
 * once it is GCed or FAILED.
 */
package org.renvano.visor.gui.dialogs.gc

import javax.swing.{Icon, JTable}
import org.renvano.visor.gui.common.renderers.VisorAnimatedCellRenderer
import org.renvano.visor.gui.common.renderers.VisorAnimatedCellRenderer._
import org.renvano.visor.gui.dialogs.gc.VisorGcStatus._

/**
 * Renderer with animated icon - shown when GC is not completed, and icon on completion.
 */
private[gc] class VisorGcStatusRenderer extends VisorAnimatedCellRenderer {
    override def icon(status: AnyRef, tbl: JTable, row: Int, col: Int): Icon = {
        // The cast assumes the cell value is a VisorGcStatus; any other value throws
        // ClassCastException.
        status.asInstanceOf[VisorGcStatus] match {
            case PENDING => animatedIcon(tbl, row, col)
            case GCED => regularIcon(row, col, OK_ICO)
            case FAILED => regularIcon(row, col, ERR_ICO)
        }
    }
}
