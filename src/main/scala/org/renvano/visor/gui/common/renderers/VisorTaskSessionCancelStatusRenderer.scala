/*
 * Renders a task session's cancel status as a centered icon with a tooltip: nothing for NONE, the
 * "hourglass" icon for REQUESTED and the "delete" icon for PROCESSED. One label in the companion
 * object is reused for every cell, so each call sets both icon and tooltip, clearing them for a
 * null value. Odd/even row shading is then applied on either branch, with the table passed along.
 */
package org.renvano.visor.gui.common.renderers

import org.renvano.scalar.scalar
import scalar._

import javax.swing._
import java.awt._

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.VisorStyledLabel
import org.renvano.visor.gui.images.VisorImages
import org.renvano.visor.gui.tabs.compute.VisorTaskSessionCancelStatus
import VisorTaskSessionCancelStatus._
import org.renvano.visor.gui.common.renderers.VisorRenderer

/**
 * Visor task session cancel status cell renderer.
 */
class VisorTaskSessionCancelStatusRenderer extends VisorRenderer with VisorOddEvenRendered {
    @impl def getTableCellRendererComponent(
        tbl: JTable,
        data: AnyRef,
        isSel: Boolean,
        hasFocus: Boolean,
        row: Int,
        col: Int
    ): Component = {
        if (data != null) {
            val (icon, tip) =
                // A non-status value throws ClassCastException, and a status matching none of the
                // three cases throws MatchError.
                data.asInstanceOf[VisorTaskSessionCancelStatus] match {
                    case NONE =>
                        (null, "")

                    case REQUESTED =>
                        (VisorTaskSessionCancelStatusRenderer.CANCEL_REQUESTED_ICON,
                            "User requested task session cancellation")

                    case PROCESSED =>
                        (VisorTaskSessionCancelStatusRenderer.CANCEL_PROCESSED_ICON,
                            "Task session finished or canceled")

                }

            VisorTaskSessionCancelStatusRenderer.RENDERER.setIcon(icon)

            VisorTaskSessionCancelStatusRenderer.RENDERER.setToolTipText(tip)
        }
        else {
            // Both are cleared because the label is shared; otherwise an empty cell would show the
            // previous cell's icon and tooltip.
            VisorTaskSessionCancelStatusRenderer.RENDERER.setIcon(null)
            VisorTaskSessionCancelStatusRenderer.RENDERER.setToolTipText(null)
        }

        setOddEvenRowBackground(tbl, VisorTaskSessionCancelStatusRenderer.RENDERER, row, isSel)

        VisorTaskSessionCancelStatusRenderer.RENDERER
    }
}

/**
 * Companion object.
 */
object VisorTaskSessionCancelStatusRenderer {
    /** Shared renderer. */
    private final val RENDERER = new VisorStyledLabel()

    // Centering keeps the 16-pixel icon in the middle of the column.
    RENDERER.setHorizontalAlignment(SwingConstants.CENTER)

    /** Requested cancel icon. */
    private final val CANCEL_REQUESTED_ICON = VisorImages.icon16("hourglass")

    /** Processed cancel icon. */
    private final val CANCEL_PROCESSED_ICON = VisorImages.icon16("delete")
}
