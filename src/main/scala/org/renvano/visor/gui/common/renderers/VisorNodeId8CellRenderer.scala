package org.renvano.visor.gui.common.renderers

import java.awt.Component
import java.util.{Comparator, UUID}
import javax.swing.JTable

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils.xmlElementToString

/**
 * Renderer for short node ID (first 8 digits).
 */
class VisorNodeId8CellRenderer(highlight: (Int) => (Int, Int) = (_) => (-1, -1))
    extends VisorBaseCellRenderer(tipTemplate = Some(xmlElementToString(<html>Node ID => <b>%s</b></html>))) with VisorHighlightSupport {
    /**
     * Configures renderer from a value tied to a column.
     *
     * @param tbl Table.
     * @param data Consumed value.
     * @param isSel Whether or not a value is selected.
     * @param hasFocus Whether or not a value has focus.
     * @param row Row index.
     * @param col Column index.
     */
    @impl def getTableCellRendererComponent(tbl: JTable, data: AnyRef, isSel: Boolean, hasFocus: Boolean, row: Int,
        col: Int): Component = {
        setOddEvenRowBackground(tbl, this, row, isSel)

        val nidStr = data match {
            case u: UUID => u.toString.toUpperCase
            case s: String => s
            case _ => "n/a"
        }

        val nidId8Str = nidStr.take(8)

        clearStyleRanges()
        setString(nidId8Str, nidStr)
        setHighlightRange(this, nidId8Str, row, highlight)

        this
    }
}

object VisorNodeId8CellRenderer {
    /** Comparator to sort nodes IDs8 correctly. */
    final val NODE_ID8_COMPARATOR: Some[Comparator[UUID]] = Some(new Comparator[UUID]() {
        def compare(a: UUID, b: UUID): Int = {
            val src = if (a == null) null else a.toString.take(8)
            val dest = if (b == null) null else b.toString.take(8)

            if (src == null && dest == null)
                0
            else if (src == null)
                -1
            else if (dest == null)
                1
            else
                src.compareTo(dest)
        }
    })

    /** Comparator to sort nodes IDs8 correctly, under the name most callers use. */
    final val NODE_ID8_COMP = NODE_ID8_COMPARATOR
}
