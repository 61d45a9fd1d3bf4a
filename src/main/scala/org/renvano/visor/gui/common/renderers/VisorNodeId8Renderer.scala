package org.renvano.visor.gui.common.renderers

import com.jidesoft.swing.StyleRange
import java.awt._
import java.util.UUID
import javax.swing._

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.VisorStyledLabel
import org.renvano.visor.gui.common.table._
import org.renvano.visor.gui.nodes.NodeIdView
import org.renvano.visor.gui.plaf.VisorTheme

/**
 * Renderer for node ID 8 in cache tables.
 */
class VisorNodeId8Renderer(
    isEnabled: Int => Boolean = _ => true,
    highlight: Int => (Int, Int) = _ => (-1, -1)
) extends VisorRenderer with VisorOddEvenRendered {
    /**
     * @param tbl Table.
     * @param data Data to render. If `data` is `NodeIdView` then node ID is taken from it.
     * @param isSel Whether or not a cell is selected.
     * @param hasFocus Whether or not a cell has focus.
     * @param row Row index of renderered item.
     * @param col Column index of renderered item.
     */
    @impl def getTableCellRendererComponent(tbl: JTable, data: AnyRef, isSel: Boolean, hasFocus: Boolean,
        row: Int, col: Int): Component = {

        // A NodeIdView is unwrapped, so raw UUIDs and views render alike, and any other value
        // shows "n/a".
        val nid =  data match {
            case u: UUID => u
            case v: NodeIdView => v.nid
            case _ => null
        }

        val nidStr = if (nid != null) nid.toString.toUpperCase else "n/a"
        val nidId8Str = if (nid != null) nidStr.take(8) else "n/a"

        // Style ranges stay on the shared label, so they are cleared before each cell.
        VisorNodeId8Renderer.RENDER.clearStyleRanges()

        VisorNodeId8Renderer.RENDER.setPlainText(nidId8Str)
        VisorNodeId8Renderer.RENDER.setToolTipText("<html>Node ID &#10159; <b>" + nidStr + "</b></html>")

        VisorNodeId8Renderer.RENDER.setEnabled(isEnabled(row))

        setOddEvenRowBackground(tbl, VisorNodeId8Renderer.RENDER, row, isSel)

        // The pair is a start and length within the shown 8-character text. A negative start, as
        // in the default (-1, -1), means no highlight.
        val (start, len) = highlight(row)

        if (start >= 0) {
            // FOREGROUND is the label's color captured at creation, so highlighted text keeps the
            // default color.
            VisorNodeId8Renderer.RENDER.addStyleRange(new StyleRange(start, len, Font.PLAIN,
                VisorNodeId8Renderer.FOREGROUND, VisorTheme.FILTER_HIGHLIGHT_BG_COLOR, 10000000,
                VisorTheme.FILTER_HIGHLIGHT_BORDER_COLOR))
        }

        VisorNodeId8Renderer.RENDER
    }

    /**
     * Convert data to string.
     *
     * @param data Value to convert.
     */
    override def toString(data: AnyRef): String = if (data != null) data.toString else "n/a"
}

/**
 * Renderer for [[NodeIdView]] in table cells.
 */
object VisorNodeId8Renderer {
    /** Singleton renderer. */
    private final val RENDER = new VisorStyledLabel()

    /** Default table row foreground color. */
    private final val FOREGROUND = RENDER.getForeground

    // This is set once because no call changes the alignment, so every cell is centered.
    RENDER.setHorizontalAlignment(SwingConstants.CENTER)
}
