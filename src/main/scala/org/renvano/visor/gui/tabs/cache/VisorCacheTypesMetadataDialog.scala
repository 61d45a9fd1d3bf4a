package org.renvano.visor.gui.tabs.cache

import java.awt.Window

import org.apache.ignite.internal.util.scala.impl
import org.apache.ignite.internal.visor.cache.VisorCacheTypeMetadata
import org.renvano.visor.gui.VisorGuiUtils
import org.renvano.visor.gui.common.dialogs.{VisorValueDialog, VisorValueTableModel}
import org.renvano.visor.gui.common.table.VisorFilterRange

import javax.swing.table.{TableCellEditor, TableCellRenderer}
import java.util.{Collection => JavaCollection}
import org.renvano.visor.gui.common.renderers.{VisorCacheTypeFieldMetadataCellRenderer, VisorCacheTypeIndexMetadataCellRenderer, VisorJavaCollectionValuesCellRenderer, VisorMapValuesCellRenderer, VisorTextCellRenderer}

import scala.collection.JavaConversions._

/**
  * Dialog for display caches types metadata collections.
  *
  * @param win Parent window.
  */
class VisorCacheTypesMetadataDialog(win: Window)
    extends VisorValueDialog[JavaCollection[VisorCacheTypeMetadata]](
        win,
        "Cache Types Metadata",
        "Types",
        <html>
            Dynamically <b>Filter</b> Table By <b>Schema</b> Or <b>Table</b> Or <b>Key Type</b> Or <b>Value Type</b>
        </html>,
        new VisorCacheTypesMetadataTableModel()
    ) {
    notResizable(1280, 650)
}

/**
  * Default implementation of table model with cache types metadata.
  */
class VisorCacheTypesMetadataTableModel extends VisorValueTableModel[JavaCollection[VisorCacheTypeMetadata]] {
    private[this] var rows: Seq[VisorCacheTypeMetadata] = Seq.empty

    override def columnWidth(col: Int): Double = col match {
        case 2 | 3 ⇒ 18
        case _ ⇒ 8
    }

    @impl def cellRenderer(col: Int): TableCellRenderer = col match {
        case c @ (0 | 1 | 2 | 3) ⇒
            new VisorTextCellRenderer(2, rowFilter = filterRange(_, c))

        // Key fields.
        case 4 ⇒ new VisorCacheTypeFieldMetadataCellRenderer("Key Fields")

        // Value fields.
        case 5 ⇒ new VisorCacheTypeFieldMetadataCellRenderer("Value Fields")

        // Query fields.
        case 6 ⇒ new VisorMapValuesCellRenderer("Query Fields", "Fields", ("Name", "Type"))

        // Ascending fields.
        case 7 ⇒ new VisorMapValuesCellRenderer("Ascending Fields", "Fields", ("Name", "Type"))

        // Descending fields.
        case 8 ⇒ new VisorMapValuesCellRenderer("Descending Fields", "Fields", ("Name", "Type"))

        // Text fields.
        case 9 ⇒ new VisorJavaCollectionValuesCellRenderer("Text Fields", "Fields", "Field")

        // Indexes.
        case 10 ⇒ new VisorCacheTypeIndexMetadataCellRenderer

        case _ ⇒ new VisorTextCellRenderer(2)
    }

    override def isCellEditable(row: Int, col: Int): Boolean = col > 3

    override def cellEditor(row: Int, col: Int): Option[TableCellEditor] = {
        cellRenderer(col) match {
            case editor: TableCellEditor ⇒ Some(editor)
            case _ ⇒ None
        }
    }

    @impl def selectionKeyAt(row: Int): Any = {
        val r = rows(row)

        r.dbSchema + r.dbTbl
    }

    @impl def unfilteredValueAt(row: Int, col: Int): Any = {
        val r = rows(row)

        col match {
            case 0 => r.dbSchema
            case 1 => r.dbTbl
            case 2 => r.keyType
            case 3 => r.valType

            case 4 => r.keyFields

            case 5 => r.valFields

            case 6 => r.qryFlds

            case 7 => r.ascFlds

            case 8 => r.descFlds

            case 9 => r.txtFlds

            case 10 => r.grps
        }
    }

    /**
      * @param col Column index.
      * @return Tool tip for header.
      */
    @impl def getToolTipTextXml(col: Int) =
        col match {
            case 0 => <html><b>Schema Name In Database</b>{SORT_TOOLTIP_HTML}</html>

            case 1 => <html><b>Table Name In Database</b>{SORT_TOOLTIP_HTML}</html>

            case 2 => <html><b>Key Class Used To Store Key In Cache</b>{SORT_TOOLTIP_HTML}</html>

            case 3 => <html><b>Value Class Used To Store Value In Cache</b>{SORT_TOOLTIP_HTML}</html>

            case 4 => <html><b>Key Fields Detailed Information</b>{SORT_TOOLTIP_HTML}</html>

            case 5 => <html><b>Value Fields Detailed Information</b>{SORT_TOOLTIP_HTML}</html>

            case 6 => <html><b>Fields To Be Queried, In Addition To Indexed Fields</b>{SORT_TOOLTIP_HTML}</html>

            case 7 => <html><b>Fields To Index In Ascending Order</b>{SORT_TOOLTIP_HTML}</html>

            case 8 => <html><b>Fields To Index In Descending Order</b>{SORT_TOOLTIP_HTML}</html>

            case 9 => <html><b>Fields To Index As Text</b>{SORT_TOOLTIP_HTML}</html>

            case 10 => <html><b>Fields To Create Group Indexes For</b>{SORT_TOOLTIP_HTML}</html>
        }

    @impl def unfilteredRowCount: Int = rows.size

    @impl def getColumnCount() = 11

    override def getColumnName(col: Int) =
        col match {
            case 0 => "Schema"
            case 1 => "Table"
            case 2 => "Key Type"
            case 3 => "Value Type"
            case 4 => "Key"
            case 5 => "Value"
            case 6 => "Query"
            case 7 => "Ascending"
            case 8 => "Descending"
            case 9 => "Text"
            case 10 => "Indexes"
        }

    /**
      * Update this table model by new values.
      *
      * @param values New values.
      */
    @impl def updateModel(values: JavaCollection[VisorCacheTypeMetadata]) {
        VisorGuiUtils.eventQueue {
            rows = values.toSeq

            notifyTableDataChanged()
        }
    }

    override protected def filterRow(row: Int): Array[VisorFilterRange] = {
        val meta = rows(row)

        Array(
            findFirstInString(meta.dbSchema),
            findFirstInString(meta.dbTbl),
            findFirstInString(meta.keyType),
            findFirstInString(meta.valType)
        )
    }

    /**
      * @param row Table row.
      * @return String to search filtered text in.
      */
    @impl protected def textToFilter(row: Int): String = ""

    override def groupedColumns: Seq[(String, Seq[Int])] = Seq("Fields" -> Seq(4, 5, 6, 7, 8, 9, 10))
}
