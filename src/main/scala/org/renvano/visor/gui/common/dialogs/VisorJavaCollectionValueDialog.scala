package org.renvano.visor.gui.common.dialogs

import java.awt._
import javax.swing.table._
import org.apache.ignite.internal.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common.renderers.VisorTextCellRenderer
import java.util.{Collection => JavaCollection}
import scala.collection.JavaConversions._

/**
 * "View Value" modal dialog for Java `Collection` objects.
 *
 * @param win Parent window.
 * @param objFullName Full variable name of the value.
 * @param objShortName Short object name for the title.
 * @param colName Column name.
 */
class VisorJavaCollectionValueDialog(
    win: Window,
    objFullName: String,
    objShortName: String,
    colName: String) extends VisorValueDialog[JavaCollection[String]](
    win,
    objFullName,
    objShortName,
    <html>Dynamically <b>Filter</b> Table By <b>{colName}</b></html>,
    new VisorJavaCollectionValueTableModel(colName)
)

/**
 * Specification for Java `Collection` table model.
 *
 * @param colName Column name.
 */
class VisorJavaCollectionValueTableModel(colName: String) extends VisorValueTableModel[JavaCollection[String]] {
    private[this] var rows: Seq[String] = Seq.empty

    /**
     * @param col Visible column index.
     */
    @impl def cellRenderer(col: Int): TableCellRenderer =
        new VisorTextCellRenderer(2, rangeOf = (row: Int) => filterRange(row, col))

    @impl def selectionKeyAt(row: Int): Any = rows(row)

    @impl def unfilteredValueAt(row: Int, col: Int): Any = rows(row)

    @impl def getToolTipTextXml(col: Int) =
        <html><b>{colName}</b>{SORT_TOOLTIP_HTML}</html>

    @impl def unfilteredRowCount = rows.size

    @impl def getColumnCount(): Int = 1

    override def getColumnName(col: Int): String = colName

    /**
     * Updates a model with given values.
     *
     * @param values Up to date data.
     */
    @impl def updateModel(values: JavaCollection[String]) {
        eventQueue(() => {
            rows = values.toSeq

            notifyTableDataChanged()
        })
    }

    @impl protected def textToFilter(row: Int): String = rows(row)
}
