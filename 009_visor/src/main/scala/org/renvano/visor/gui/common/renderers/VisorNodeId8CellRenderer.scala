package org.renvano.visor.gui.common.renderers

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.nodes.NodeIdView
import org.renvano.visor.gui.VisorGuiUtils._

import javax.swing._

import java.util.UUID
import java.awt.Component

/**
 * Renderer to show node ID8.
 *
 * @param highlight Function that return a range (start, end) to highlight.
 */
class VisorNodeId8CellRenderer(highlight: (Int) => (Int, Int) = (_: Int) => (-1, -1))
    extends VisorBaseCellRenderer(Some(xmlElementToString(<html>Node ID => <b>%s</b></html>))) with VisorHighlightSupport with VisorOddEvenRendered {
    /** Renderer component. */
    @impl def getTableCellRendererComponent(tbl: JTable, data: AnyRef, isSel: Boolean, hasFocus: Boolean, row: Int, col: Int): Component = {
        setOddEvenRowBackground(this, row, isSel)

        val nid = data match {
            case id: UUID => id
            case id: NodeIdView => id.nid
            case _ => null
        }

        val nidStr = if (nid == null) "n/a" else nid.toString.toUpperCase

        val nidId8Str = if (nid == null) "n/a" else nidStr.take(8)

        clearStyleRanges()

        setString(nidId8Str, nidStr)

        setHighlightRange(this, nidId8Str, row, highlight)

        this
    }
}
