package org.renvano.visor.gui.common.renderers

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.model.data.VisorEventKind
import org.renvano.visor.gui.plaf.VisorTheme._

import javax.swing._
import javax.swing.border.Border
import java.awt._

/**
 * Log type column renderer
 */
class VisorLogTypeCellRenderer extends VisorBaseCellRenderer(
    Some(xmlElementToString(
        <html>
            Log Type => <b>%s</b>
        </html>
    ))) {
    @impl def getTableCellRendererComponent(tbl: JTable, data: AnyRef, isSel: Boolean, hasFocus: Boolean, row: Int,
        col: Int): Component = {


        setOddEvenRowBackground(tbl, this, row, isSel)

        if (data != null) {
            val kind = data.asInstanceOf[VisorEventKind.VisorEventKind]

            setBorder(EVENT_KIND_BORDERS(kind).asInstanceOf[Border])
            setString(EVENT_KIND_SHORT_NAMES(kind), EVENT_KIND_NAMES(kind))
        }
        else {
            setString("")
            setBorder(TEXT_INSETS_BORDER)
            setToolTipText(null)
        }

        this
    }

    override def toString(data: AnyRef) = EVENT_KIND_SHORT_NAMES(data.asInstanceOf[VisorEventKind.VisorEventKind])
}
