package org.renvano.visor.gui.common.renderers

import java.awt._
import java.util.UUID

import javax.swing._

import org.apache.ignite.internal.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils
import org.renvano.visor.gui.common.table.VisorFilterRange

/**
 * Renderer to show node ID8 cell in Visor GUI tables.
 */
class VisorNodeId8CellRenderer(highlight: (Int) => VisorFilterRange = _ => new VisorFilterRange(-1, -1))
    extends VisorBaseCellRenderer(Some(<html>Node ID => <b>%s</b></html>)) with VisorHighlightSupport {
    @impl override def getTableCellRendererComponent(
        tbl: JTable,
        data: AnyRef,
        isSel: Boolean,
        hasFocus: Boolean,
        row: Int,
        col: Int
    ): Component = {
        setOddEvenRowBackground(tbl, this, row, isSel)

        val nidStr =
            data match {
                case uuid: UUID => uuid.toString.toUpperCase
                case str: String => str
                case _ => "n/a"
            }

        val nidId8Str = VisorGuiUtils.shortUUID(data)

        clearStyleRanges()

        setString(nidId8Str, nidStr)

        setHighlightRange(this, nidId8Str, row, highlight)

        this
    }

    /**
     * Gets this renderer string representation.
     *
     * @param data Value to render.
     * @return String representation of this renderer.
     */
    override def toString(data: AnyRef): String =
        VisorGuiUtils.shortUUID(data)
}
