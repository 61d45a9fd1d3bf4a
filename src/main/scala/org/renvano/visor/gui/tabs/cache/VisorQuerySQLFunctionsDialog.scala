package org.renvano.visor.gui.tabs.cache

import java.awt._
import java.util.{Collection => JavaCollection}

import org.apache.ignite.internal.util.scala.impl
import org.renvano.visor.gui.common.dialogs.{VisorValueDialog, VisorValueTableModel}
import org.renvano.visor.gui.common.renderers.VisorTextCellRenderer

import java.lang.{String => JavaString}
import javax.swing.table.TableCellRenderer

import org.renvano.visor.gui.VisorGuiUtils._

import scala.collection.JavaConversions._

/**
 * SQL functions dialog.
 */
class VisorQuerySQLFunctionsDialog(win: Window)
    extends VisorValueDialog[JavaCollection[JavaString]](win,
        "Functions", "Functions",
        <html>
            Dynamically <b>Filter</b> Table By <b>SQL Functions</b>
        </html>,
        new VisorQuerySQLFunctionsTableModel) {}

/**
 * Query SQL functions table model.
 */
class VisorQuerySQLFunctionsTableModel extends VisorValueTableModel[JavaCollection[JavaString]] {
    /** Rows data. */
    private[this] var rows = Seq.empty[JavaString]

    @impl def cellRenderer(col: Int): TableCellRenderer =
        new VisorTextCellRenderer(2, filterRange = (row: Int) => filterRange(row, col))

    @impl def selectionKeyAt(row: Int): JavaString = rows(row)

    @impl def unfilteredValueAt(row: Int, col: Int): JavaString = rows(row)

    @impl def getToolTipTextXml(col: Int) =
        <html>
            <b>Function</b>{SORT_TOOLTIP_HTML}
        </html>

    @impl def unfilteredRowCount = rows.size

    @impl def getColumnCount() = 1

    override def getColumnName(col: Int) = "Function"

    @impl def updateModel(values: JavaCollection[JavaString]) {

        /**
         * Update swing model in swing thread.
         */
        eventQueue(() => {
            rows = values.toSeq

            notifyTableDataChanged()
        })
    }

    @impl protected def textToFilter(row: Int) = rows(row)
}
