package org.renvano.visor.gui.tabs.sql

import java.util.Comparator

import org.apache.ignite.internal.util.scala.impl
import org.renvano.visor.gui.common.renderers.VisorTextCellRenderer
import org.renvano.visor.gui.common.table.VisorFilterableTableModel

import org.renvano.visor.common.VisorComparator._

import javax.swing.table._

import scala.xml.Elem
import org.renvano.visor.gui.common.table.VisorFilterRange

/**
 * Model for fields table.
 */
private class VisorCacheMetadataFieldsTableModel extends VisorFilterableTableModel {
    /** Rows */
    private[this] var rows: Seq[VisorCacheMetadataFieldRow] = Seq.empty

    @impl def unfilteredRowCount: Int = rows.size

    @impl def getColumnCount(): Int = 2

    @impl def unfilteredValueAt(row: Int, col: Int): Any = col match {
        case 0 => rows(row).name
        case 1 => rows(row).fType
    }

    /** Tool tips. */
    @impl def getToolTipTextXml(col: Int): Elem = col match {
        case 0 => <html><b>Field Name</b>{SORT_TOOLTIP_HTML}</html>
        case 1 => <html><b>Field Type</b>{SORT_TOOLTIP_HTML}</html>
    }

    /**
     * @return Column width in percent.
     */
    override def columnWidth(col: Int): Double = col match {
        case 0 => 26
        case 1 => 74
    }

    /** Column headers. */
    override def getColumnName(col: Int): String = col match {
        case 0 => "Name"
        case 1 => "Type"
    }

    @impl def cellRenderer(col: Int): TableCellRenderer = col match {
        case 0 => new VisorTextCellRenderer(2, filter = filterRange(_, col))
        case 1 => new VisorTextCellRenderer(2, filter = filterRange(_, col))
    }

    /**
     * Update model data.
     *
     * @param fields Fields.
     */
    def update(fields: Map[String, String]) {
        rows =
            if (fields != null)
                fields.map { case (fldName, fldType) => VisorCacheMetadataFieldRow(fldName, fldType) }
                    .toSeq.sortBy(_.name.toLowerCase)
            else
                Seq.empty

        notifyTableDataChanged()
    }

    /** Returns value of the key column for given row. */
    @impl def selectionKeyAt(actualRow: Int): String = rows(actualRow).name

    override def columnComparator(col: Int): Option[Comparator[_]] = col match {
        case 0 => IGNORE_CASE_STR_COMP
        case _ => None
    }

    override protected def textToFilter(row: Int): String = ""

    override protected def filterRow(row: Int): Array[VisorFilterRange] = Array(
        findFirstInString(unfilteredValueAt(row, 0).toString),
        findFirstInString(unfilteredValueAt(row, 1).toString)
    )
}

private case class VisorCacheMetadataFieldRow(name: String, fType: String)

private case class VisorCacheMetadataIndexRow(name: String, fields: String, unique: Boolean)
