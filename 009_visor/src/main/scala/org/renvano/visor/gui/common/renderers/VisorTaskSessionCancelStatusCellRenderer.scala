/*
 * Shows a task session's cancel status as an icon and tooltip in a striped Swing table cell. The
 * icons are loaded once in the companion object and shared by every renderer instance.
 */
package org.renvano.visor.gui.common.renderers

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.images.VisorImages
import javax.swing.JTable
import java.awt.Component
import org.renvano.visor.gui.tabs.compute.VisorTaskSessionCancelStatus._
import VisorTaskSessionCancelStatusCellRenderer._

/**
 * Renderer for visor task-session [[org.renvano.visor.gui.tabs.compute.VisorTaskSessionCancelStatus]]s.
 */
class VisorTaskSessionCancelStatusCellRenderer extends VisorBaseCellRenderer with VisorOddEvenRendered {
    @impl def getTableCellRendererComponent(tbl: JTable,
        data: AnyRef,
        isSel: Boolean,
        hasFocus: Boolean,
        row: Int,
        col: Int): Component = {
        // Row shading comes before any content, so it is applied even when the cell value is null.
        setOddEvenRowBackground(this, row, isSel)

        if (data != null) {
            val status = data.asInstanceOf[Value]

            val (icon, tip) = status match {
                // NONE passes a null icon and an empty tooltip, clearing whatever a previously
                // rendered cell left on this reused component.
                case NONE => (null, "")
                case REQUESTED => (CANCEL_REQUESTED_ICON, "User requested task session cancellation")
                case PROCESSED => (CANCEL_PROCESSED_ICON, "Task session finished or canceled")
            }

            setIcon(icon)

            setToolTipText(tip)
        }

        // The same component is returned for every cell, so each call must reset its icon and
        // tooltip.
        this
    }
}

object VisorTaskSessionCancelStatusCellRenderer {
    /** Cancel requested icon. */
    private final val CANCEL_REQUESTED_ICON = VisorImages.icon16("hourglass")

    /** Icon that indicates that cancel request accepted. */
    private final val CANCEL_PROCESSED_ICON = VisorImages.icon16("delete")
}
