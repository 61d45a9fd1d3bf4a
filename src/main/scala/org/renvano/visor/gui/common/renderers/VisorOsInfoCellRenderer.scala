package org.renvano.visor.gui.common.renderers

import java.awt.Component
import javax.swing.JTable
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.images.VisorImages._

/**
 * OS info table cell renderer.
 *
 * Renders with OS icon. Data should be a string array with the text
 * to show first and the OS name for the icon second.
 *
 * @param highlight Function that takes row index in the table and returns
 *                  highlight range for that row.
 */
class VisorOsInfoCellRenderer(
    highlight: (Int) => (Int, Int) =
        (_: Int) => (-1, -1)
) extends VisorBaseCellRenderer(
    Some(xmlElementToString(<html>OS Info => <b>%s</b></html>))
        )with VisorHighlightSupport with VisorOddEvenRendered {
    @impl def getTableCellRendererComponent(tbl: JTable, data: AnyRef,
        isSel: Boolean, hasFocus: Boolean, row: Int, col: Int): Component = {
            setOddEvenRowBackground(this, row, isSel)

            if (data != null) {
                clearStyleRanges()

                val info = data.asInstanceOf[Array[String]]

                val txt = info(0)

                setString(txt)

                setIcon(osIcon16(info(1)))

                setHighlightRange(this, txt, row, highlight)
            }

            this
    }

    override def toString(data: AnyRef): String =
        data.asInstanceOf[Array[String]](0)
}
