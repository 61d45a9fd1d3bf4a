/*
 * Draws the status column of the format table by picking an icon from the cell's status value. A
 * pending status gets an animated icon, and a finished one gets a fixed OK or error icon.
 */
package org.renvano.visor.gui.tabs.ggfs

import javax.swing.Icon
import javax.swing.JTable

import org.renvano.visor.gui.common.renderers.VisorAnimatedCellRenderer
import org.renvano.visor.gui.tabs.ggfs.VisorGgfsFormatStatus.VisorGgfsFormatStatus

/**
  * Renderer for format GGFS operation status in format GGFS dialog.
  */
class VisorGgfsFormatStatusRenderer extends VisorAnimatedCellRenderer {
    override def icon(v: Any, tbl: JTable, row: Int, col: Int): Icon =
        // Only status values are expected in this column; a value of another type fails the cast.
        v.asInstanceOf[VisorGgfsFormatStatus] match {
            case VisorGgfsFormatStatus.PENDING ⇒ animatedIcon(tbl, row, col)
            case VisorGgfsFormatStatus.SUCCESS ⇒ icon(row, col, VisorAnimatedCellRenderer.OK_ICO)

            case VisorGgfsFormatStatus.FAILED ⇒ icon(row, col, VisorAnimatedCellRenderer.ERR_ICO)
        }
}
