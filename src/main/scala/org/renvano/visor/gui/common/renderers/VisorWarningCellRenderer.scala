package org.renvano.visor.gui.common.renderers

import java.awt._
import javax.swing._

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils
import org.renvano.visor.gui.plaf.VisorTheme

/**
 * Renderer to use with JTable for cells that should have warning image and tooltip.
 *
 * @param isWarn Function that returns `true` if cell value should have a warning. Cell value match the type
 *               of the column and can be gotten by type casting: `value.asInstanceOf[type]`.
 */
class VisorWarningCellRenderer(
    isWarn: AnyRef => Boolean = (dat: AnyRef) => false
) extends VisorBaseCellRenderer(
    Some(VisorGuiUtils.xmlElementToString(<html>Value => <b>%s</b></html>))
) {
    @impl def getTableCellRendererComponent(
        tbl: JTable,
        data: AnyRef,
        isSel: Boolean,
        hasFocus: Boolean,
        row: Int,
        col: Int
    ): Component = {
        setOddEvenRowBackground(tbl, this, row, isSel)

        val v = if (data == null) "n/a" else data.toString

        setIcon(if (isWarn(data)) VisorTheme.WARNING_ICON else null)
        setString(v)

        this
    }
}
