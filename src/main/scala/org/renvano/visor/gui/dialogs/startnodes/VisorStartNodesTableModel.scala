package org.renvano.visor.gui.dialogs.startnodes

import org.renvano.grid.util.nodestart.GridRemoteStartSpecification
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.renderers.VisorTextCellRenderer
import org.renvano.visor.gui.VisorGuiUtils
import org.renvano.visor.gui.common.table.VisorTableModel

import javax.swing.table.AbstractTableModel
import javax.swing.UIManager

import VisorGuiUtils._

import scala.collection.mutable.ArrayBuffer

/**
 * Nodes table model.
 */
private[startnodes] final class VisorStartNodesTableModel extends AbstractTableModel with VisorTableModel {
    /** Character used to mask passwords. */
    private val echoChar = UIManager.get("PasswordField.echoChar").asInstanceOf[Char]

    private var rows = ArrayBuffer.empty[GridRemoteStartSpecification]

    @impl def getColumnCount(): Int = {
        8
    }

    @impl def getRowCount(): Int = {
        rows.size
    }

    @impl def valueAt(row: Int, col: Int): Any = {
        col match {
            case 0 => rows(row).host
            case 1 => rows(row).port
            case 2 => rows(row).nodes
            case 3 => rows(row).username
            case 6 => rows(row).ggHome
            case 7 => rows(row).script
            case _ => rows(row)
        }
    }

    @impl def getToolTipText(col: Int) = {
        col match {
            case 0 => xmlElementToString(
                <html><b>Host Name Or Range</b>{SORT_TOOLTIP_HTML}</html>
            )
            case 1 => xmlElementToString(
                <html><b>Port Number</b>{SORT_TOOLTIP_HTML}</html>
            )
            case 2 => xmlElementToString(
                <html><b>Number Of Nodes To Start</b>{SORT_TOOLTIP_HTML}</html>
            )
            case 3 => xmlElementToString(
                <html><b>User Name</b>{SORT_TOOLTIP_HTML}</html>
            )
            case 4 => xmlElementToString(
                <html><b>Private Key Or Password If Key Is Not Specified</b>{SORT_TOOLTIP_HTML}</html>
            )
            case 5 => xmlElementToString(
                <html><b>Remote Configuration Path</b>{SORT_TOOLTIP_HTML}</html>
            )
            case 6 => xmlElementToString(
                <html><b>RenvaNo Home Path On Remote Host</b>{SORT_TOOLTIP_HTML}</html>
            )
            case 7 => xmlElementToString(
                <html><b>Start Script Path</b> (Relative To RenvaNo Home){SORT_TOOLTIP_HTML} </html>
            )
        }
    }

    /**
     * Gets cell renderer for given column.
     *
     * @param col Column index in model.
     */
    @impl def cellRenderer(col: Int) = {
        col match {
            case 4 => new VisorTextCellRenderer(
                valueMk = (d: Any) => {
                    val s = d.asInstanceOf[GridRemoteStartSpecification]

                    if (s.key == null)
                        List.fill(s.password.length)(echoChar).mkString
                    else
                        s.keyName
                },

                tipMk = (d: Any) => {
                    val s = d.asInstanceOf[GridRemoteStartSpecification]

                    if (s.key == null)
                        List.fill(s.password.length)(echoChar).mkString
                    else
                        s.key.getAbsolutePath
                },

                isStyled = false,

                tipPrefix = (d: Any) => {
                    if (d == null)
                        "Password"
                    else {
                        if (d.asInstanceOf[GridRemoteStartSpecification].key == null) "Password" else "Key"
                    }
                }
            )

            case 5 => new VisorTextCellRenderer(
                isValid = (d: Any) => d != null && d.asInstanceOf[GridRemoteStartSpecification].configurationName != null,
                valueMk = (d: Any) => d.asInstanceOf[GridRemoteStartSpecification].configurationName,
                tipMk = (d: Any) => d.asInstanceOf[GridRemoteStartSpecification].configuration,
                isStyled = false,
                tipPrefix = (_: Any) => "Remote Configuration Path"
            )

            case _ => new VisorTextCellRenderer(isStyled = false)
        }
    }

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

    override def columnWidth(col: Int) = {
        col match {
            case 0 => -160 // Host Name.
            case 1 => 60 // Port.
            case 2 => 40 // Nodes.
            case 3 => 80 // Username.
            case 4 => 100 // Key / Password.
            case 5 => 100 // Configuration path.
            case 6 => 100 // RenvaNo home path.
            case 7 => 110 // Script path.
        }
    }

    /**
     *
     * @param spec Node start specification.
     */
    def addRow(spec: GridRemoteStartSpecification): Boolean = {
        if (rows.contains(spec))
            false
        else {
            rows += spec

            fireTableRowsInserted(rows.size - 1, rows.size - 1)

            true
        }
    }

    def clear() {
        rows = ArrayBuffer.empty[GridRemoteStartSpecification]

        notifyTableDataChanged()
    }

    override def sortColumns = Seq.empty

    /**
     * Removes selected data row.
     */
    def removeSelectedRow() {
        val selMdl = sortableTable.getSelectionModel

        val idx = selMdl.getMaxSelectionIndex

        if (idx >= 0) {
            val mdlIdx = sortableTable.getActualRowAt(idx)

            rows.remove(mdlIdx)

            fireTableRowsDeleted(mdlIdx, mdlIdx)

            if (rows.nonEmpty) {
                val newIdx = math.min(rows.size - 1, idx)

                selMdl.setSelectionInterval(newIdx, newIdx)
            }
        }
    }

    /**
     * Gets start specification descriptor for specified row.
     *
     * @param row Row index.
     */
    def spec(row: Int) = rows(row)

    @impl def selectionKeyAt(actualRow: Int) = {
        val row = rows(actualRow)

        row.host + row.port
    }
}
