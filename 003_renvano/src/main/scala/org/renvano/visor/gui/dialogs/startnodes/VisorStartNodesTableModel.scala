package org.renvano.visor.gui.dialogs.startnodes

import javax.swing._

import javax.swing.table._
import org.renvano.grid.util.nodestart._
import org.renvano.grid.util.scala.impl

import scala.collection.mutable.ArrayBuffer

import org.renvano.visor.gui.common.renderers._
import org.renvano.visor.gui.common.table._
import org.renvano.visor.gui.VisorGuiUtils._

/**
 * Table model for starting nodes.
 */
private[startnodes] final class VisorStartNodesTableModel extends AbstractTableModel with VisorTableModel {
    /** Echo character used to mask passwords. */
    private val echoChar: Char = UIManager.get("PasswordField.echoChar").asInstanceOf[Char]

    /** Internal rows container. */
    private var rows: ArrayBuffer[GridRemoteStartSpecification] = ArrayBuffer.empty

    /** Columns count. */
    @impl def getColumnCount(): Int = 8

    /** Rows count. */
    @impl def getRowCount(): Int = rows.size

    /** Value at specified position. */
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

    /** Columns tooltips. */
    @impl def getToolTipText(col: Int): String = {
        col match {
            case 0 => xmlElementToString(<html><b>Host Name Or Range</b>{SORT_TOOLTIP_HTML}</html>)
            case 1 => xmlElementToString(<html><b>Port Number</b>{SORT_TOOLTIP_HTML}</html>)
            case 2 => xmlElementToString(<html><b>Number Of Nodes To Start</b>{SORT_TOOLTIP_HTML}</html>)
            case 3 => xmlElementToString(<html><b>User Name</b>{SORT_TOOLTIP_HTML}</html>)
            case 4 => xmlElementToString(<html><b>Private Key Or Password If Key Is Not Specified</b>{SORT_TOOLTIP_HTML}</html>)
            case 5 => xmlElementToString(<html><b>Remote Configuration Path</b>{SORT_TOOLTIP_HTML}</html>)
            case 6 => xmlElementToString(<html><b>RenvaNo Home Path On Remote Host</b>{SORT_TOOLTIP_HTML}</html>)
            case 7 => xmlElementToString(<html><b>Start Script Path</b> (relative to RenvaNo home){SORT_TOOLTIP_HTML} </html>)
        }
    }

    /** Columns cell renderers. */
    @impl def cellRenderer(col: Int): VisorTextCellRenderer = {
        col match {
            case 4 =>
                new VisorTextCellRenderer(
                    valueFn = (d: AnyRef) => {
                        val s = d.asInstanceOf[GridRemoteStartSpecification]

                        if (s.key == null)
                            List.fill(s.password.length)(echoChar).mkString
                        else
                            s.keyName
                    },
                    tooltipFn = (d: AnyRef) => {
                        val s = d.asInstanceOf[GridRemoteStartSpecification]

                        if (s.key == null)
                            List.fill(s.password.length)(echoChar).mkString
                        else
                            s.key.getAbsolutePath
                    },
                    editable = false,
                    labelFn = (d: AnyRef) => {
                        if (d == null)
                            "Password"
                        else if (d.asInstanceOf[GridRemoteStartSpecification].key == null)
                            "Password"
                        else
                            "Key"
                    }
                )

            case 5 =>
                new VisorTextCellRenderer(
                    presentFn = (d: AnyRef) => d != null && d.asInstanceOf[GridRemoteStartSpecification].configurationName != null,
                    valueFn = (d: AnyRef) => d.asInstanceOf[GridRemoteStartSpecification].configurationName,
                    tooltipFn = (d: AnyRef) => d.asInstanceOf[GridRemoteStartSpecification].configuration,
                    editable = false,
                    labelFn = _ => "Remote Configuration Path"
                )

            case  _ => new VisorTextCellRenderer(editable = false)
        }
    }

    /** Columns names. */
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

    /** Columns widths. */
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

    /** Adds row unless it is already present.
     *
     * @param spec Spec to add.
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

    /**
     * Removes all rows and notifies listeners.
     */
    def clear() {
        rows = ArrayBuffer.empty

        notifyTableDataChanged()
    }

    /**
     * Try to remove selected row.
     */
    def removeSelectedRow() {
        val selMdl = sortableTable.getSelectionModel

        val idx = selMdl.getMaxSelectionIndex

        if (idx >= 0) {
            val mdlIdx = sortableTable.getActualRowAt(idx)

            rows.remove(mdlIdx)

            fireTableRowsDeleted(mdlIdx, mdlIdx)

            // Restore selection.
            if (!rows.isEmpty) {
                val newIdx = math.min(rows.size - 1, idx)

                selMdl.setSelectionInterval(newIdx, newIdx)
            }
        }
    }

    /** Getter. */
    def spec(row: Int): GridRemoteStartSpecification = rows(row)

    /** Selection key. */
    @impl def selectionKeyAt(actualRow: Int): String = {
        val row = rows(actualRow)
        
        row.host + row.port
    }
}
