package org.renvano.visor.gui.common.renderers

import java.awt.Component
import java.util.{Comparator, UUID}

import javax.swing.JTable
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils.xmlElementToString

/**
 * Renderer for node in Node ID8 representation.
 *
 * @param highlight Function returning the range for highlighting (from, to). In case of `(-1, -1)`
 *                  no highlighting will be applied.
 */
class VisorNodeId8CellRenderer(highlight: Int => (Int, Int) = _ => (-1, -1))
    extends VisorBaseCellRenderer(
        tip = Some(xmlElementToString(<html>Node ID => <b>%s</b></html>))) with VisorHighlightSupport {
    /** @inheritdoc */
    @impl def getTableCellRendererComponent(tbl: JTable, data: AnyRef, isSel: Boolean,
        hasFocus: Boolean, row: Int, col: Int): Component = {
        setOddEvenRowBackground(this, row, isSel)

        val nidStr = data match {
            case uuid: UUID => uuid.toString.toUpperCase
            case str: String => str
            case _ => "n/a"
        }

        val nidId8Str = nidStr.take(8)

        clearStyleRanges()

        setString(nidId8Str, nidStr)

        setHighlightRange(this, nidId8Str, row, highlight)

        this
    }
}

/**
 * Node ID8 comparator.
 */
object VisorNodeId8CellRenderer {
    final val NODE_ID8_COMPARATOR = Some(new Comparator[AnyRef] {
        override def compare(a: AnyRef, b: AnyRef): Int = {
            if (a == null && b == null)
                0
            else if (a == null && b != null)
                -1
            else if (a != null && b == null)
                1
            else
                convert(a).compareTo(convert(b))
        }

        private def convert(v: AnyRef) = v.toString.take(8)
    })
}
