package org.renvano.visor.gui.tabs.data.load

import org.renvano.grid.util.scala.impl
import javax.swing._
import org.renvano.visor.gui.common.renderers.VisorAnimatedCellRenderer
import org.renvano.visor.gui.common.renderers.VisorAnimatedCellRenderer._

/**
 * Renderer that displays a cell with animated icon if load in progress
 * or ok/error if load finished.
 */
private[load] class VisorLoadCachesRenderer extends VisorAnimatedCellRenderer {
    @impl override def icon(status: AnyRef, tbl: JTable, row: Int, col: Int): Icon =
        // A null or foreign status fails here: a non-enumeration value throws on the cast, and
        // null reaches the match and throws MatchError.
        status.asInstanceOf[VisorLoadCachesStatus.Value] match {
            case VisorLoadCachesStatus.PENDING =>
                animatedIcon(tbl, row, col)

            case VisorLoadCachesStatus.SUCCESS =>
                regularIcon(row, col, OK_ICO)

            case VisorLoadCachesStatus.FAILED =>
                regularIcon(row, col, ERR_ICO)
    }
}
