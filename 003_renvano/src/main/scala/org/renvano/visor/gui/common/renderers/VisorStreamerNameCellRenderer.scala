package org.renvano.visor.gui.common.renderers

import java.awt.Component
import javax.swing.JTable
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils.xmlElementToString

/**
 * Renderer for streamer name.
 *
 * @param highlight Function returning the range for highlighting (from, to). In case of `(-1, -1)` no
 *                  highlighting will be applied.
 */
class VisorStreamerNameCellRenderer(highlight: Int => (Int, Int) = _ => (-1, -1)) extends VisorBaseCellRenderer(
    tip = Some(xmlElementToString(<html>Streamer Name => <b>%s</b></html>))) with VisorHighlightSupport {
    /** @inheritdoc */
    @impl def getTableCellRendererComponent(tbl: JTable, data: AnyRef, isSel: Boolean, hasFocus: Boolean,
        row: Int, col: Int): Component = {
        setOddEvenRowBackground(this, row, isSel)

        if (data != null) {
            val name = data.asInstanceOf[String]

            clearStyleRanges()

            setString(name)

            setHighlightRange(this, name, row, highlight)
        }

        this
    }
}
