package org.renvano.visor.gui.tabs.cache

import java.awt._

import org.apache.ignite.internal.util.scala.impl
import org.renvano.visor.gui.common.dialogs.{VisorValueDialog, VisorValueTableModel}
import org.renvano.visor.gui.common.renderers.VisorTextCellRenderer

import java.lang.{String => JavaString}
import javax.swing.table.TableCellRenderer

import org.renvano.visor.gui.VisorGuiUtils._

import scala.collection.mutable.{ArrayBuffer => mbuf}

/**
 * Indexed types dialog.
 */
class VisorQueryIndexedTypesDialog(win: Window)
    extends VisorValueDialog[Array[JavaString]](win,
        "Types", "Types",
        <html>
            Dynamically <b>Filter</b> Table By <b>Key Type</b> Or <b>Field Type</b>
        </html>,
        new VisorQueryIndexedTypesTableModel) {}

/**
 * Row for query types.
 *
 * @param keyType Key type.
 * @param valType Value type.
 */
case class VisorQueryIndexedTypesRow(keyType: JavaString, valType: JavaString)

/**
 * Query types table model.
 */
class VisorQueryIndexedTypesTableModel extends VisorValueTableModel[Array[JavaString]] {
    /** Rows data. */
    private[this] var rows = Seq.empty[VisorQueryIndexedTypesRow]

    @impl def cellRenderer(col: Int): TableCellRenderer =
        new VisorTextCellRenderer(2, filterRange = (row: Int) => filterRange(row, col))

    @impl def selectionKeyAt(row: Int): Any = rows(row)

    @impl def unfilteredValueAt(row: Int, col: Int): Any =
        col match {
            case 0 => rows(row).keyType
            case 1 => rows(row).valType
        }

    @impl def getToolTipTextXml(col: Int) =
        col match {
            case 0 =>
                <html>
                    <b>Key Type</b>{SORT_TOOLTIP_HTML}
                </html>
            case 1 =>
                <html>
                    <b>Value Type</b>{SORT_TOOLTIP_HTML}
                </html>
        }

    @impl def unfilteredRowCount = rows.size

    @impl def getColumnCount() = 2

    override def getColumnName(col: Int) =
        col match {
            case 0 => "Key Type"
            case 1 => "Value Type"
        }

    @impl def updateModel(values: Array[JavaString]) {
        assert(values.length % 2 == 0)

        val newRows = mbuf[VisorQueryIndexedTypesRow]()

        for (i <- 0 until values.length / 2)
            newRows += VisorQueryIndexedTypesRow(values(2 * i), values(2 * i + 1))

        /**
         * Update swing model in swing thread.
         */
        eventQueue(() => {
            rows = newRows

            notifyTableDataChanged()
        })
    }

    override protected def filterRow(row: Int) =
        Array(findFirstInString(rows(row).keyType), findFirstInString(rows(row).valType))

    @impl protected def textToFilter(row: Int) = ""
}
