package org.renvano.visor.gui.common.renderers

import org.renvano.visor.gui.VisorGuiUtils.xmlElementToString

import org.renvano.grid.util.scala.impl
import javax.swing.{BorderFactory, JTable}
import java.awt.Component

/**
 * Renderer for streamer names.
 */
class VisorStreamerNameCellRenderer(highlight: Int => (Int, Int) = _ => -1 -> -1)
    extends VisorBaseCellRenderer(Some(<html>Streamer Name => <b>%s</b></html>: String), 0)
    with VisorHighlightSupport with VisorOddEvenRendered {
    setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0))

    @impl def getTableCellRendererComponent(tbl: JTable,
        data: AnyRef,
        isSel: Boolean,
        hasFocus: Boolean,
        row: Int,
        col: Int): Component = {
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
