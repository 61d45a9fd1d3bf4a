/*
 * Draws the status column's icon for each row. The icon animates while a node's reset is pending
 * and becomes a fixed icon once the reset finishes.
 */
package org.renvano.visor.gui.tabs.compute

import javax.swing.{Icon, JTable}
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.renderers.VisorAnimatedCellRenderer
import org.renvano.visor.gui.common.renderers.VisorAnimatedCellRenderer._

/**
 * Renderer for reset status.
 */
class VisorTasksResetMetricsStatusRenderer extends VisorAnimatedCellRenderer {
    /**
     * The value is cast to a status value, so this renderer fits only column 2, where SUCCESS and
     * FAILED map to the OK and error icons.
     */
    @impl override protected def icon(status: Any, tbl: JTable, row: Int, col: Int): Icon = {
        status.asInstanceOf[VisorTasksResetMetricsStatus.Value] match {
            case VisorTasksResetMetricsStatus.PENDING => animatedIcon(tbl, row, col)
            case VisorTasksResetMetricsStatus.SUCCESS => icon(row, col, OK_ICO)
            case VisorTasksResetMetricsStatus.FAILED => icon(row, col, ERR_ICO)
        }
    }
}
