package org.renvano.visor.gui.tabs.cache

import org.apache.ignite.internal.util.scala.impl
import org.renvano.visor.gui.common.dialogs.VisorValueDialog
import org.renvano.visor.gui.common.dialogs.VisorValueTableModel
import org.renvano.visor.gui.common.renderers.VisorTextCellRenderer
import org.renvano.visor.gui.common.table.VisorFilterRange
import org.apache.ignite.internal.visor.cache.VisorCacheJdbcTypeField

import java.awt.Window
import java.lang.reflect.Modifier
import java.sql.Types
import javax.swing.SwingConstants
import javax.swing.table.TableCellRenderer
import scala.collection.Seq

import org.renvano.visor.gui.VisorGuiUtils._

/**
 * Dialog to show table with CacheJdbcType fields.
 */
class VisorCacheJdbcTypeFieldsDialog(
    win: Window,
    objFullName: String
) extends VisorValueDialog[Seq[VisorCacheJdbcTypeField]](
    win,
    objFullName,
    "Fields",
    <html>
            Dynamically <b>Filter</b> Table By <b>DB Name</b> Or <b>DB Type</b> Or <b>Java Name</b> Or <b>Java Type</b>
        </html>,
    new VisorCacheJdbcTypeFieldsTableModel()) {

    notResizable(700, 600)
}

/**
 * Data model for JDBC type fields.
 */
class VisorCacheJdbcTypeFieldsTableModel extends VisorValueTableModel[Seq[VisorCacheJdbcTypeField]] {
    import VisorCacheJdbcTypeFieldsTableModel._

    /** Column widths. */
    override def columnWidth(col: Int): Double = col match {
        case 3 => 40 // Java type.

        case _ => 20
    }

    @impl def cellRenderer(col: Int): TableCellRenderer = col match {
        case 1 => new VisorTextCellRenderer(SwingConstants.LEFT,
            formatter = data => types.getOrElse(data.asInstanceOf[Int], "n/a"),
            filterRangeFn = row => filterRange(row, col))

        case _ => new VisorTextCellRenderer(SwingConstants.LEFT,
            filterRangeFn = row => filterRange(row, col))
    }

    // Data buffer.
    private[this] var rows: Seq[VisorCacheJdbcTypeField] = Seq.empty[VisorCacheJdbcTypeField]

    /**
     * Gets key that uniquely identifies row.
     *
     * @param row Row index in model.
     */
    @impl def selectionKeyAt(row: Int): Any = rows(row).getDatabaseName

    /**
     * Get value for given cell without filtering and sorting.
     *
     * @param row Row index in model.
     * @param col Column index in model.
     * @return Value for given cell.
     */
    @impl def unfilteredValueAt(row: Int, col: Int): Any = rows(row) match {
        case row => col match {
            case 0 => row.getDatabaseName
            case 1 => row.getDatabaseType.asInstanceOf[AnyRef]
            case 2 => row.getJavaName
            case 3 => row.getJavaType
        }
    }

    /**
     * Gets column tooltip if any.
     *
     * @param col Column index in model.
     * @return Column tooltip.
     */
    @impl def getToolTipTextXml(col: Int) = col match {
        case 0 => <html><b>Column Name In Database</b>{SORT_TOOLTIP_HTML}</html>
        case 1 => <html><b>Column JDBC Type In Database</b>{SORT_TOOLTIP_HTML}</html>
        case 2 => <html><b>Field Name In Java Object</b>{SORT_TOOLTIP_HTML}</html>
        case 3 => <html><b>Field Java Type In Java Object</b>{SORT_TOOLTIP_HTML}</html>
    }

    /**
     * Gets number of rows without filtering.
     */
    @impl def unfilteredRowCount: Int = rows.size

    /**
     * @return Number of columns.
     */
    @impl def getColumnCount(): Int = 4

    /**
     * Gets column name.
     *
     * @param col Column index in model.
     * @return Column name.
     */
    override def getColumnName(col: Int): String = col match {
        case 0 => "DB Name"
        case 1 => "DB Type"
        case 2 => "Java Name"
        case 3 => "Java Type"
    }

    /**
     * Update grid model with new data.
     *
     * @param values Data transfer beans.
     */
    @impl def updateModel(values: Seq[VisorCacheJdbcTypeField]) {
        eventQueue {
            rows = values

            notifyTableDataChanged()
        }
    }

    /**
     * Calculate range to filter.
     *
     * @param row Row index in model.
     */
    override protected def filterRow(row: Int): Array[VisorFilterRange] = {
        rows(row) match {
            case r => Array(
                findFirstInString(r.getDatabaseName),
                findFirstInString(types.getOrElse(r.getDatabaseType, "n/a")),
                findFirstInString(r.getJavaName),
                findFirstInString(r.getJavaType)
            )
        }
    }

    @impl protected def textToFilter(row: Int) = ""
}

object VisorCacheJdbcTypeFieldsTableModel extends Serializable {
    /** Names of JDBC types by their codes, taken from static fields of `java.sql.Types`. */
    private final val types: Map[Int, String] = classOf[Types]
        .getFields
        .collect {
            case f if (f.getModifiers & Modifier.STATIC) != 0 => f.getInt(null) -> f.getName
        }
        .toMap
}
