/*
 * Renders a task session's cancel status as an icon with a tooltip, drawn over the alternating row
 * colors. toString separately maps the same status to a text. Both match on the NONE, REQUESTED
 * and PROCESSED values.
 */
package org.renvano.visor.gui.common.renderers

import java.awt.{Component => AWTComponent}
import javax.swing._

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.plaf.VisorTheme
import org.renvano.visor.gui.tabs.compute.VisorTaskSessionCancelStatus._

/**
 * Task session cancel status cell renderer.
 */
class VisorTaskSessionCancelStatusCellRenderer extends VisorBaseCellRenderer {
    /**
     * Convert data to string.
     *
     * @param data Cell content.
     * @return String representation of given object.
     */
    override def toString(data: AnyRef): String = {
        if (data == null)
            // A null cell gives empty text here, unlike the inherited "n/a".
            return ""

        data.asInstanceOf[Enumeration#Value] match {
            // An uncancelled session shows no text.
            case NONE => ""
            case REQUESTED => "Task session cancellation requested "
            case PROCESSED => "Task session is finished or cancelled"
        }
    }

    /**
     * @param tbl Table.
     * @param data Cell content.
     * @param isSel Whether or not cell is selected.
     * @param hasFocus Whether or not cell is focused.
     * @param row Row index.
     * @param col Column index.
     * @return Component used for rendering.
     */
    @impl def getTableCellRendererComponent(tbl: JTable, data: AnyRef, isSel: Boolean, hasFocus: Boolean, row: Int,
        col: Int): AWTComponent = {
        // Colors are applied before the null check, so even empty cells follow the odd-even
        // scheme.
        setOddEvenRowBackground(tbl, this, row, isSel)

        if (data != null) {
            val (icon, tip) = data.asInstanceOf[Enumeration#Value] match {
                // A null icon for NONE clears any icon left on this reused component by an earlier
                // row.
                case NONE => (null, "")
                case REQUESTED => (VisorTheme.CANCEL_REQUESTED_ICON, "User requested task session cancellation")
                case PROCESSED => (VisorTheme.CANCEL_PROCESSED_ICON, "Task session is finished or cancelled")
            }

            setIcon(icon)
            setToolTipText(tip)
        }
        else {
            setIcon(null)
            setToolTipText(null)
        }

        // The same instance is returned for every cell, so its state is overwritten on each call.
        this
    }
}
