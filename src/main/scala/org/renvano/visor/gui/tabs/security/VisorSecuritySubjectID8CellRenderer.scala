package org.renvano.visor.gui.tabs.security

import java.awt.Component
import java.util.UUID
import javax.swing.JTable

import org.apache.ignite.internal.util.scala.impl
import org.apache.ignite.plugin.security.SecuritySubjectType
import org.renvano.visor.gui.VisorGuiUtils.{fullUUID, shortUUID}
import org.renvano.visor.gui.common.renderers.{VisorBaseCellRenderer, VisorHighlightSupport}
import org.renvano.visor.gui.common.table.VisorFilterRange

import scala.xml.Elem

/**
  * Renderer for security subject ID column.
  *
  * @param highlight Range index to highlights.
  */
class VisorSecuritySubjectID8CellRenderer(
    highlight: (Int) => VisorFilterRange = _ => new VisorFilterRange(-1, -1)
) extends VisorBaseCellRenderer(Some(<html>Node ID => <b>%s</b></html>)) with VisorHighlightSupport {
    @impl override def getTableCellRendererComponent(tbl: JTable, data: AnyRef, isSel: Boolean, hasFocus: Boolean, row: Int, col: Int): Component = {
        setOddEvenRowBackground(tbl, this, row, isSel)

        val dataRow = data.asInstanceOf[VisorSecuritySubjectRow]

        val clientId: UUID = dataRow.id

        val nidStr = fullUUID(clientId)
        val nidId8Str = shortUUID(clientId)

        clearStyleRanges()

        val tipOnType: Elem = dataRow.`type` match {
            case SecuritySubjectType.REMOTE_NODE => <html>Node ID => <b>%s</b></html>
            case SecuritySubjectType.REMOTE_CLIENT => <html>Client ID => <b>%s</b></html>
        }

        setToolTipTemplate(tipOnType)
        setString(nidId8Str, nidStr)

        setHighlightRange(this, nidId8Str, row, highlight)

        this
    }

    override def toString(data: Object): String = shortUUID(data.asInstanceOf[VisorSecuritySubjectRow].id)
}
