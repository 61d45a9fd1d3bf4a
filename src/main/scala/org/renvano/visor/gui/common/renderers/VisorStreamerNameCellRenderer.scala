package org.renvano.visor.gui.common.renderers

import java.awt.{Component => AWTComponent}
import javax.swing._

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils._

/**
 * Streamer name cell renderer.
 *
 * @param highlight Function that returns range of symbols that should be highlighted or <tt>(-1, -1)</tt> otherwise.
 */
class VisorStreamerNameCellRenderer(highlight: (Int) => (Int, Int) = _ => (-1, -1))
    extends VisorBaseCellRenderer(Some(xmlElementToString(<html>Streamer Name => <b>%s</b></html>)))
    with VisorHighlightSupport {
    /**
     * @param tbl Table.
     * @param data Cell content.
     * @param isSel Whether or not cell is selected.
     * @param hasFocus Whether or not cell is focused.
     * @param row Row index.
     * @param col Column index.
     * @return Component used for rendering.
     */
    @impl def getTableCellRendererComponent(tbl: JTable, data: AnyRef, isSel: Boolean, hasFocus: Boolean, row: Int,
        col: Int): AWTComponent = {
        setOddEvenRowBackground(tbl, this, row, isSel)

        if (data != null) {
            val name = data.asInstanceOf[String]

            clearStyleRanges()

            setString(name)

            setHighlightRange(this, name, row, highlight)
        }
        else {
            setString("")
            setToolTipText(null)
        }

        this
    }
}
