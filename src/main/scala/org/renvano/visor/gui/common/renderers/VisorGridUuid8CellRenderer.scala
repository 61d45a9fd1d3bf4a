package org.renvano.visor.gui.common.renderers

import org.renvano.grid._
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils._

import javax.swing._
import java.awt._
import java.util.Comparator

/**
 * Grid UUID 8 column renderer.
 */
class VisorGridUuid8CellRenderer extends VisorBaseCellRenderer {
    @impl def getTableCellRendererComponent(tbl: JTable, data: AnyRef, isSel: Boolean, hasFocus: Boolean, row: Int,
        col: Int): Component = {


        setOddEvenRowBackground(tbl, this, row, isSel)

        {
            val gid = data.asInstanceOf[GridUuid]

            val shortStr = if (gid == null) "n/a" else gid.shortString.toUpperCase
            val fullStr = if (gid == null) "n/a" else gid.toString

            setPlainText(shortStr)
            setToolTipText(arrow(xmlElementToString(
                <html>
                    Grid UUID => <b>{fullStr}</b>
                </html>
            )))
        }

        this
    }

    override def toString(data: AnyRef): String = {
        data.asInstanceOf[GridUuid].shortString.toUpperCase
    }
}

/**
 * Companion object.
 */
object VisorGridUuid8CellRenderer {
    /** GridUUID value comparator. */
    final val GRID_UUID_COMP = Some(new Comparator[GridUuid]() {
        def compare(a: GridUuid, b: GridUuid): Int = {
            if (a == null && b == null)
                0
            else if (a == null)
                -1
            else if (b == null)
                1
            else
                convert(a).compareTo(convert(b))
        }

        private def convert(u: GridUuid) = u.shortString.toUpperCase
    })
}
