package org.renvano.visor.gui.tabs.cache

import org.apache.ignite.internal.util.scala.impl
import org.apache.ignite.internal.visor.cache.VisorCacheJdbcTypeField
import org.apache.ignite.internal.visor.query.{VisorQueryIndex, VisorQueryEntity}
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common.dialogs.{VisorValueDialog, VisorValueTableModel}
import org.renvano.visor.gui.common.renderers.{VisorCacheTypeFieldMetadataCellRenderer, VisorCacheTypeIndexMetadataCellRenderer, VisorMapValuesCellRenderer, VisorTextCellRenderer}

import java.awt.Window
import java.util.{Collection => JavaCollection}
import javax.swing.table.{TableCellEditor, TableCellRenderer}

import scala.collection.JavaConversions._

/**
 * Visor cache query metadata dialog.
 */
class VisorCacheQueryEntitiesDialog(win: Window) extends
    VisorValueDialog[JavaCollection[VisorQueryEntity]](win, "Cache Query Entities", "Entities",
        <html>
            Dynamically <b>Filter</b> Table By <b>Key Type</b> Or <b>Value Type</b>
        </html>,
        new VisorCacheQueryEntitiesTableModel) {

    notResizable(1280, 650)
}

/**
 * Query entities table model.
 */
class VisorCacheQueryEntitiesTableModel extends VisorValueTableModel[JavaCollection[VisorQueryEntity]] {
    /**
     * Internal rows.
     */
    case class VisorCacheTypesMetadataTableModelRow(
        keyType: String,
        valueType: String,
        keyFields: Seq[VisorCacheJdbcTypeField],
        valueFields: Seq[VisorCacheJdbcTypeField],
        queryFields: Map[String, String],
        indexes: Seq[VisorQueryIndex]
    )

    /** Rows. */
    private[this] var rows = Seq.empty[VisorCacheTypesMetadataTableModelRow]

    /** @inheritdoc */
    override def columnWidth(col: Int): Double = {
        col match {
            case 0 | 1 => 20
            case _ => 15
        }
    }

    /** @inheritdoc */
    @impl def cellRenderer(col: Int): TableCellRenderer = {
        col match {
            case 0 | 1 =>
                new VisorTextCellRenderer(2, activeFilter = row => filterRange(row, col))

            case 2 => new VisorCacheTypeFieldMetadataCellRenderer("Key Fields")

            case 3 => new VisorCacheTypeFieldMetadataCellRenderer("Value Fields")

            case 4 => new VisorMapValuesCellRenderer("Query Fields", "Fields", ("Name", "Type"))

            case 5 => new VisorCacheTypeIndexMetadataCellRenderer()

            case _ => new VisorTextCellRenderer(2)
        }
    }

    /** {@inheritDoc} */
    override def isCellEditable(row: Int, col: Int) = col > 1

    /** {@inheritDoc} */
    override def cellEditor(row: Int, col: Int) =
        cellRenderer(col) match {
            case e: TableCellEditor => Some(e)
            case _ => None
        }

    /** @inheritdoc */
    @impl def selectionKeyAt(row: Int): Any = {
        val r = rows(row)

        r.valueType + r.keyType
    }

    /** @inheritdoc */
    @impl def unfilteredValueAt(row: Int, col: Int): Any = {
        val r = rows(row)

        col match {
            case 0 => r.keyType
            case 1 => r.valueType
            case 2 => r.keyFields
            case 3 => r.valueFields
            case 4 => r.queryFields
            case 5 => r.indexes
        }
    }

    override def getToolTipTextXml(col: Int) = {
        col match {
            case 0 => <html><b>Key Class Used To Store Key In Cache</b>{SORT_TOOLTIP_HTML}</html>
            case 1 => <html><b>Value Class Used To Store Value In Cache</b>{SORT_TOOLTIP_HTML}</html>
            case 2 => <html><b>Key Fields Detailed Information</b>{SORT_TOOLTIP_HTML}</html>
            case 3 => <html><b>Value Fields Detailed Information</b>{SORT_TOOLTIP_HTML}</html>
            case 4 => <html><b>Fields To Be Queried, In Addition To Indexed Fields</b>{SORT_TOOLTIP_HTML}</html>
            case 5 => <html><b>Fields To Create Group Indexes For</b>{SORT_TOOLTIP_HTML}</html>
        }
    }

    /** @inheritdoc */
    @impl def unfilteredRowCount = rows.size

    /**
     * @return Count of columns.
     */
    @impl def getColumnCount(): Int = 6

    /** @inheritdoc */
    override def getColumnName(col: Int): String = {
        col match {
            case 0 => "Key Type"
            case 1 => "Value Type"
            case 2 => "Key"
            case 3 => "Value"
            case 4 => "Query"
            case 5 => "Indexes"
        }
    }

    /**
     * @param values Collection of key and value field metadata.
     */
    @impl def updateModel(values: JavaCollection[VisorQueryEntity]) {
        eventQueue {
            rows = values.map(v => VisorCacheTypesMetadataTableModelRow(
                v.getKeyType , v.getValueType, Seq.empty, Seq.empty, mapAsScalaMap(v.getQueryFields).toMap,
                asScalaBuffer(v.getGroups).toSeq
            )).toSeq

            notifyTableDataChanged()
        }
    }

    /** @inheritdoc */
    override protected def filterRow(row: Int) = {
        val r = rows(row)

        Array(findFirstInString(r.keyType), findFirstInString(r.valueType))
    }

    /** @inheritdoc */
    @impl protected def textToFilter(row: Int): String = ""

    /** @inheritdoc */
    override def groupedColumns = Seq("Fields" -> Seq(2, 3, 4, 5))
}
