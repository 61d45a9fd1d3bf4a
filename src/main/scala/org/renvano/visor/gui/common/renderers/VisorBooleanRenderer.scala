/*
 * Renders boolean table cells as one centred check box that every cell shares. Each call sets it
 * to the selection or plain table colours, ticks or clears it, gives it a focus or empty border,
 * and then applies the odd-even row background.
 */
package org.renvano.visor.gui.common.renderers

import java.awt.Component
import javax.swing.border.Border
import javax.swing._

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.renderers.VisorRenderer

/**
 * Visor table boolean renderer.
 */
class VisorBooleanRenderer() extends VisorRenderer with VisorOddEvenRendered {
    @impl def getTableCellRendererComponent(
        tbl: JTable,
        data: AnyRef,
        isSel: Boolean,
        hasFocus: Boolean,
        row: Int,
        col: Int): Component = {
        if (isSel) {
            VisorBooleanRenderer.RENDER.setForeground(tbl.getSelectionForeground)
            VisorBooleanRenderer.RENDER.setBackground(tbl.getSelectionBackground)
        }
        else {
            VisorBooleanRenderer.RENDER.setForeground(tbl.getForeground)
            VisorBooleanRenderer.RENDER.setBackground(tbl.getBackground)
        }

        // Scala's == compares a boxed Boolean with true by value, so only a true Boolean ticks the
        // box; null, false or any other object leaves it clear.
        VisorBooleanRenderer.RENDER.setSelected(data == true)

        if (hasFocus) {
            VisorBooleanRenderer.RENDER.setBorder(UIManager.getBorder("Table.focusCellHighlightBorder"));
        }
        else
            // The border is reset on every call, because the shared box would otherwise keep the
            // focus border of the last focused cell.
            VisorBooleanRenderer.RENDER.setBorder(VisorBooleanRenderer.NO_FOCUS_BORDER);

        setOddEvenRowBackground(tbl, VisorBooleanRenderer.RENDER, row, isSel)

        VisorBooleanRenderer.RENDER
    }
}

/**
 * Companion object holding the shared check box renderer.
 */
object VisorBooleanRenderer {
    private final val RENDER = new JCheckBox
    private final val NO_FOCUS_BORDER: Border = BorderFactory.createEmptyBorder(1, 1, 1, 1)

    RENDER.setHorizontalAlignment(SwingConstants.CENTER)
}
