package org.renvano.visor.gui.common.renderers

import org.apache.ignite.internal.util.scala.impl
import org.renvano.visor.gui.plaf.VisorTheme
import javax.swing._
import java.awt.Component

/**
 * Cell renderer that shows a warning icon next to values matching the given predicate.
 */
class VisorWarningCellRenderer(
    isWarn: (AnyRef) => Boolean = (_) => false
    )
    extends VisorBaseCellRenderer(tipTemplate = Some(<html>Value => <b>%s</b></html>)) {
    @impl def getTableCellRendererComponent(
        tbl: JTable,
        data: AnyRef,
        isSel: Boolean,
        hasFocus: Boolean,
        row: Int,
        col: Int): Component = {
        setOddEvenRowBackground(tbl, this, row, isSel)
        
        val value = if (data == null) "n/a" else data.toString

        setIcon(if (isWarn(data)) VisorTheme.WARNING_ICON else null)

        setString(value)

        this
    }
}
