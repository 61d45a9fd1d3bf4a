package org.renvano.visor.gui.common.dialogs

import org.apache.ignite.internal.util.scala.impl
import org.renvano.visor.gui.common.renderers.VisorTextCellRenderer
import javax.swing.table.TableCellRenderer
import java.awt.Window
import org.renvano.visor.gui.VisorGuiUtils._

/**
 * Map value dialog.
 */
class VisorMapValueDialog(
    win: Window,
    objFullName: String,
    objShortName: String,
    colNames: (String, String)
) extends VisorValueDialog[Map[String, String]](
    win,
    objFullName,
    objShortName,
    <html>Dynamically <b>Filter</b> Table By <b>{colNames._1}</b> Or <b>{colNames._2}</b></html>,
    new VisorMapValueTableModel(colNames)) {
    // No-op.
}

case class VisorMapValueRow(field: String, fieldType: String)

class VisorMapValueTableModel(colNames: (String, String)) extends VisorValueTableModel[Map[String, String]] {
    private[this] var rows: Seq[VisorMapValueRow] = Seq.empty[VisorMapValueRow]

    // Left-aligned text renderer that highlights filter matches in the given column.
    @impl def cellRenderer(col: Int): TableCellRenderer =
        new VisorTextCellRenderer(2, rangeOf = filterRange(_, col))

    @impl def selectionKeyAt(row: Int): Any = rows(row)

    @impl def unfilteredRowCount = rows.size

    @impl def getColumnCount() = 2

    override def getColumnName(col: Int) = col match {
        case 0 => colNames._1
        case 1 => colNames._2
    }

    @impl def unfilteredValueAt(row: Int, col: Int): Any =
        col match {
            case 0 => rows(row).field
            case 1 => rows(row).fieldType
        }

    @impl def getToolTipTextXml(col: Int) = col match {
        case 0 => <html><b>{colNames._1}</b>{SORT_TOOLTIP_HTML}</html>
        case 1 => <html><b>{colNames._2}</b>{SORT_TOOLTIP_HTML}</html>
    }

    @impl def updateModel(values: Map[String, String]) {
        val newRows = values.map(e => VisorMapValueRow(e._1, e._2))

        eventQueue {
            rows = newRows.toSeq

            notifyTableDataChanged()
        }
    }

    override protected def filterRow(row: Int) =
        Array(findFirstInString(rows(row).field), findFirstInString(rows(row).fieldType))

    @impl protected def textToFilter(row: Int) = ""
}
