package org.renvano.visor.gui.common.renderers

import java.awt.Component
import javax.swing.JTable

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.images.VisorImages

/**
 * Cell renderer for OS info given as an array of OS description and OS name.
 */
class VisorOsInfoCellRenderer(
    highlight: Int => (Int, Int) = (col: Int) => (-1, -1)
) extends VisorBaseCellRenderer(Some(<html>OS Info => <b>%s</b></html>)) with VisorHighlightSupport with VisorOddEvenRendered {
    @impl def getTableCellRendererComponent(tbl: JTable, data: AnyRef, isSel: Boolean, hasFocus: Boolean,
        row: Int, col: Int): Component = {
        setOddEvenRowBackground(tbl, this, row, isSel)

        if (data != null) {
            clearStyleRanges()

            val info = data.asInstanceOf[Array[String]]

            val txt = info(0)

            setString(txt)
            setIcon(VisorImages.osIcon16(info(1)))

            setHighlightRange(this, txt, row, highlight)
        }

        this
    }
    override def toString(data: AnyRef): String = {
        data.asInstanceOf[Array[String]].apply(0)
    }
}
