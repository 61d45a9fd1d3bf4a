package org.renvano.visor.gui.tabs.host

import javax.swing.table.AbstractTableModel
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.table._
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common.renderers._
import collection.mutable

/**
 * Data model for host IPs table.
 */
class VisorHostIPsTableModel(ips: mutable.IndexedSeq[(String, Option[String])]) extends AbstractTableModel with VisorTableModel {
    // Structure definition.
    private[this] val rows = ips.map(row => new VisorHostIPsRow(row._1, row._2)).sortBy(_.ip)

    override def isColumnDraggable(col: Int) = false

    @impl def getRowCount() = rows.size

    @impl def getColumnCount() = 2

    @impl def valueAt(row: Int, col: Int): Any = {
        val ipRow = rows(row)

        col match {
            case 0 => ipRow.ip
            case 1 => ipRow.hostName.getOrElse("Resolving...")
        }
    }

    override def getColumnName(col: Int) = {
        col match {
            case 0 => "IP"
            case 1 => "Host Name"
        }
    }

    override def columnWidth(col: Int) = {
        col match {
            case 0 => 100
            case 1 => -100
        }
    }

    @impl def getToolTipText(col: Int) = {
        col match {
            case 0 => xmlElementToString(<html>Host <b>IP</b> Address</html>)
            case 1 => xmlElementToString(<html>Host <b>Name</b></html>)
        }
    }

    @impl def cellRenderer(col: Int) = new VisorTextCellRenderer(2)

    /**
     * Asynchronously try resolve host names.
     */
    private[host] def resolveHostNames() {
        (0 until rows.size) foreach (i => {
            val row = rows(i)

            spawn {
                val hostName = resolveHostName(row.ip)

                eventQueue {
                    rows(i) = new VisorHostIPsRow(row.ip, Some(hostName))

                    fireTableCellUpdated(i, 1)
                }
            }
        })
    }

    @impl def selectionKeyAt(actualRow: Int): String = rows(actualRow).ip
}

/**
 * Host IPs table row.
 *
 * @param ip IP address.
 * @param hostName Host name resolved for IP address, if any.
 */
private case class VisorHostIPsRow(ip: String, hostName: Option[String])
