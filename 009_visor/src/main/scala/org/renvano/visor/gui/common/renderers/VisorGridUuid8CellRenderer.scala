package org.renvano.visor.gui.common.renderers

import javax.swing.JTable

import org.renvano.grid.lang.utils.GridUuid
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils._

import java.awt.Component

/**
 * Grid UUID 8 renderer.
 */
class VisorGridUuid8CellRenderer extends VisorBaseCellRenderer with VisorOddEvenRendered {
    @impl override def getTableCellRendererComponent(
        tbl: JTable,
        data: AnyRef,
        isSel: Boolean,
        hasFocus: Boolean,
        row: Int,
        col: Int): Component = {
        setOddEvenRowBackground(this, row, isSel)

        if (data != null) {
            val gid = data.asInstanceOf[GridUuid]

            val shortStr = if (gid == null) "n/a" else gid.shortString.toUpperCase
            val fullStr = if (gid == null) "n/a" else gid.toString

            setPlainText(shortStr)
            setToolTipText(arrow(
                xmlElementToString(<html>Grid UUID => <b>{fullStr}</b></html>)))
        }

        this
    }

    override def toString(data: AnyRef) = {
        val gid = data.asInstanceOf[GridUuid]

        gid.shortString.toUpperCase
    }
}
