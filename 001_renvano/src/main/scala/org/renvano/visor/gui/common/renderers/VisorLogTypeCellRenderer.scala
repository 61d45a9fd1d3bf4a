package org.renvano.visor.gui.common.renderers

import java.awt.Component
import javax.swing.JTable

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils.xmlElementToString
import org.renvano.visor.gui.model.data.VisorEventKind
import org.renvano.visor.gui.plaf.VisorTheme._

/**
 * Renderer for log event type.
 */
class VisorLogTypeCellRenderer extends VisorBaseCellRenderer(
    tipFmt = Some(xmlElementToString(<html>Log Type => <b>%s</b></html>))) {
    /**
     * Configures renderer from a value tied to a column.
     *
     * @param tbl Table.
     * @param data Consumed value.
     * @param isSel Whether or not a value is selected.
     * @param hasFocus Whether or not a value has focus.
     * @param row Row index.
     * @param col Column index.
     */
    @impl def getTableCellRendererComponent(tbl: JTable, data: AnyRef, isSel: Boolean, hasFocus: Boolean, row: Int, col: Int): Component = {
        setOddEvenRowBackground(this, row, isSel)

        if (data != null) {
            val kind = data.asInstanceOf[VisorEventKind.VisorEventKind]

            setBorder(EVENT_KIND_BORDERS(kind))
            setString(EVENT_KIND_SHORT_NAMES(kind), EVENT_KIND_NAMES(kind))
        }

        this
    }

    override def toString(data: AnyRef): String = EVENT_KIND_SHORT_NAMES(data.asInstanceOf[VisorEventKind.VisorEventKind])
}
