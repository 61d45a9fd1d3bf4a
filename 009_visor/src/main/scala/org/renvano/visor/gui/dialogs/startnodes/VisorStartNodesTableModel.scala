/*
 * Backs a Swing table of remote node-start host specifications held in a mutable buffer, which the
 * dialog fills through addRow, clear and removeSelectedRow and reads back through spec. Columns 0
 * to 7 map onto specification fields, but columns 4 and 5 hand out the whole specification so
 * their renderers can build text from several fields. Every change to the buffer fires the
 * matching AbstractTableModel event so the view repaints. removeSelectedRow uses sortableTable to
 * turn a selected view index into the model row to delete.
 */
package org.renvano.visor.gui.dialogs.startnodes

import javax.swing.UIManager
import javax.swing.table.{TableCellRenderer, AbstractTableModel}

import org.renvano.grid.util.nodestart.GridRemoteStartSpecification
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.renderers.VisorTextCellRenderer
import org.renvano.visor.gui.common.table.{VisorSortableTableModel, VisorTableModel}

import scala.collection.mutable.ArrayBuffer

/**
 * Table model for host specifications.
 */
final private[startnodes] class VisorStartNodesTableModel extends AbstractTableModel with VisorTableModel with VisorSortableTableModel {
    /** Character used to mask passwords. */
    private val echoChar = UIManager.get("PasswordField.echoChar").asInstanceOf[Char]

    /** Host specifications. */
    private var rows = ArrayBuffer.empty[GridRemoteStartSpecification]

    /**
     * @param col Column index in model.
     * @return `True` if column is draggable.
     */
    @impl def isColumnDraggable(col: Int) = true

    /**
     * @param col Column index in model.
     * @return `True` if column is sortable.
     */
    @impl def isColumnSortable(col: Int) = true

    /**
     *
     * @return Column count.
     */
    @impl def getColumnCount() = 8

    /**
     * @return Row count.
     */
    @impl def getRowCount() = rows.size

    /**
     * @param row Row index.
     * @param col Column index.
     */
    @impl def getValueAt(row: Int, col: Int): AnyRef = {
        // Port and node count are boxed to Integer because the method must return AnyRef, and
        // columns 4 and 5 fall through to the whole specification.
        col match {
            case 0 => rows(row).host
            case 1 => rows(row).port: Integer
            case 2 => rows(row).nodes: Integer
            case 3 => rows(row).username
            case 6 => rows(row).ggHome
            case 7 => rows(row).script

            // Key/password and configuration columns are rendered from the whole specification.
            case _ => rows(row)
        }
    }

    /**
     * @param col Column index in view.
     */
    @impl def getToolTipText(col: Int): String = {
        // Only indexes 0 to 7 are matched, so any other column throws MatchError, as the column
        // name and width lookups below also do.
        col match {
            case 0 => "<html><b>Host Name Or Range</b>" + SORT_TOOLTIP
            case 1 => "<html><b>Port Number</b>" + SORT_TOOLTIP
            case 2 => "<html><b>Number Of Nodes To Start</b>" + SORT_TOOLTIP
            case 3 => "<html><b>User Name</b>" + SORT_TOOLTIP
            case 4 => "<html><b>Private Key Or Password If Key Is Not Specified</b>" + SORT_TOOLTIP
            case 5 => "<html><b>Remote Configuration Path</b>" + SORT_TOOLTIP
            case 6 => "<html><b>RenvaNo Home Path On Remote Host</b>" + SORT_TOOLTIP
            case 7 => "<html><b>Start Script Path</b> (relative to RenvaNo home)" + SORT_TOOLTIP
        }

    }

    /**
     * Gets renderer for given column.
     *
     * @param col Column index in model.
     * @return Renderer for given column.
     */
    @impl def cellRenderer(col: Int): TableCellRenderer = {
        // The password is never shown: with no key file, both the cell and its tooltip are the
        // echo character repeated once per password character, so a six-character password shows
        // six mask characters. With a key, the cell shows the key name and the tooltip its
        // absolute path.
        if (col == 4) new VisorTextCellRenderer(
            valueMk = (d: Any) => {
                val r = d.asInstanceOf[GridRemoteStartSpecification]

                if (r.key == null)
                    List.fill(r.password.length)(echoChar).mkString
                else
                    r.keyName
            },
            tipMk = (d: Any) => {
                val r = d.asInstanceOf[GridRemoteStartSpecification]

                if (r.key == null)
                    List.fill(r.password.length)(echoChar).mkString
                else
                    r.key.getAbsolutePath
            },
            tipPrefix = (d: Any) => {
                // A null value is checked before the cast and gets the Password prefix.
                if (d == null)
                    "Password"
                else if (d.asInstanceOf[GridRemoteStartSpecification].key == null)
                    "Password"
                else
                    "Key"
            },
            isStyled = false
        )
        else if (col == 5) new VisorTextCellRenderer(
            isValid = (d: Any) => d != null && d.asInstanceOf[GridRemoteStartSpecification].configurationName != null,
            valueMk = (d: Any) => d.asInstanceOf[GridRemoteStartSpecification].configurationName,
            tipMk = (d: Any) => d.asInstanceOf[GridRemoteStartSpecification].configuration,
            tipPrefix = (_: Any) => "Remote Configuration Path",
            isStyled = false
        )
        else new VisorTextCellRenderer(isStyled = false)
    }

    /**
     * Gets column name for model column index.
     *
     * @param col Column index in model.
     * @return Column name.
     */
    override def getColumnName(col: Int): String = {
        col match {
            case 0 => "Host Name"
            case 1 => "Port"
            case 2 => "Nodes"
            case 3 => "Username"
            case 4 => "Key / Password"
            case 5 => "Rmt Config"
            case 6 => "Home Path"
            case 7 => "Script Path"
        }
    }

    /**
     * Gets default model column width.
     *
     * @param col Column index in model.
     * @return Default column with.
     */
    override def columnWidth(col: Int): Int = {
        col match {
            case 0 => -160
            case 1 => 60
            case 2 => 40
            case 3 => 80
            case 4 => 100
            case 5 => 100
            case 6 => 100
            case 7 => 110
        }
    }

    /**
     * Adds new host specification to model.
     *
     * @param spec Host specification to add.
     * @return `True` if row was added and `false` if it is duplicate and cannot be added.
     */
    def addRow(spec: GridRemoteStartSpecification): Boolean = {
        // Duplicates are found with contains, which compares using the specification's equals. A
        // duplicate returns false and fires no event.
        if (rows.contains(spec))
            false
        else {
            rows += spec

            // A new row is always appended, so its index is the new size minus one; adding to
            // three rows fires an insert for row 3 only.
            fireTableRowsInserted(rows.size - 1, rows.size - 1)

            true
        }
    }

    /**
     * Clears data in model.
     */
    def clear() {
        // The buffer is replaced rather than cleared in place, and a full data-changed event is
        // fired because every row vanishes at once.
        rows = ArrayBuffer.empty[GridRemoteStartSpecification]

        fireTableDataChanged()
    }

    /**
     * Remove currently selected row.
     */
    def removeSelectedRow() {
        val selMdl = sortableTable.getSelectionModel

        // The highest selected view index is used, so with several rows selected only the lowest
        // one in the view is removed.
        val idx = selMdl.getMaxSelectionIndex

        if (idx >= 0) {
            // Checked before the removal, because the buffer shrinks afterwards and the comparison
            // would then give a different answer.
            val isLast = idx == rows.size - 1

            // The view index is converted to a model index, so the right specification is removed
            // even when the table is sorted.
            rows.remove(sortableTable.getActualRowAt(idx))

            fireTableRowsDeleted(idx, idx)

            // Restore previous selection:
            if (!rows.isEmpty) {
                // Selection stays at the same position, or moves up one if the last row was
                // removed. With four rows, removing index 3 selects 2, and removing index 1
                // selects the row that moved into slot 1.
                val newIdx = if (isLast) math.max(0, idx - 1) else idx

                selMdl.setSelectionInterval(newIdx, newIdx)
            }
        }
    }

    /**
     * Will get host specification for specified row.
     *
     * @param row Row index.
     * @return Host specification for specified row.
     */
    def spec(row: Int): GridRemoteStartSpecification = rows(row)
}
