/*
 * Renders an OS-info table cell through one label shared by all cells, which each call
 * reconfigures and returns. The cell data is a string array. Element 0 is the shown text, the
 * tooltip text and the toString result, and element 1 picks the 16-pixel icon. Per-row functions
 * from the constructor set the enabled state and an optional highlight span (start, length).
 */
package org.renvano.visor.gui.common.renderers

import com.jidesoft.swing.StyleRange
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.VisorStyledLabel
import org.renvano.visor.gui.common.renderers.VisorRenderer
import org.renvano.visor.gui.images.VisorImages
import org.renvano.visor.gui.plaf.VisorTheme
import java.awt.{Component, Font}
import javax.swing.{JTable, SwingConstants}

/**
 * OS info renderer.
 */
class VisorOsInfoRenderer(isEnabled: (Int) => Boolean = (_: Int) => true,
    highlight: (Int) => (Int, Int) = (_: Int) => -1 -> -1) extends VisorRenderer with VisorOddEvenRendered {
    import VisorOsInfoRenderer._

    @impl def getTableCellRendererComponent(tbl: JTable, data: AnyRef,
        isSel: Boolean, hasFocus: Boolean, row: Int, col: Int): Component = {
        if (data != null) {
            val info = data.asInstanceOf[Array[String]]

            // The label is shared across every cell, so style ranges left by the previous cell
            // must be cleared first.
            RENDER.clearStyleRanges()
            RENDER.setPlainText(info(0))
            RENDER.setIcon(VisorImages.osIcon16(info(1)))
            RENDER.setToolTipText("<html>OS Info &#10159; <b>" + info(0) + "</b></html>")
            RENDER.setEnabled(isEnabled(row))

            // The default highlight yields (-1, -1), so no range is added. A result such as (2, 3)
            // highlights characters 2 to 4.
            val (start, len) = highlight(row)

            if (start >= 0) {
                RENDER.addStyleRange(new StyleRange(start, len, Font.PLAIN, FOREGROUND, VisorTheme.FILTER_HIGHLIGHT_BG_COLOR, 10000000, VisorTheme.FILTER_HIGHLIGHT_BORDER_COLOR))
            }
        }
        else {
            RENDER.clearStyleRanges()
            RENDER.setPlainText("")
            RENDER.setIcon(null)
            RENDER.setToolTipText(null)
        }

        // This runs even when data is null.
        setOddEvenRowBackground(tbl, RENDER, row, isSel)

        RENDER
    }

    /**
     * Text representation of the given cell data.
     */
    override def toString(data: AnyRef) = {
        data.asInstanceOf[Array[String]](0)
    }
}

/**
 * FOREGROUND is read once, when the object is initialized, so highlight ranges keep the label's
 * starting text color.
 */
object VisorOsInfoRenderer {
    /**
     * Renderer component.
     */
    private final val RENDER = new VisorStyledLabel

    /** Default foreground color. */
    private final val FOREGROUND = RENDER.getForeground

    // Initialization block.
    RENDER.setHorizontalAlignment(SwingConstants.CENTER)
}
