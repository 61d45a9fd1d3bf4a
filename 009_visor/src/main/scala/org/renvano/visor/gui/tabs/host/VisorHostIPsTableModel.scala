/*
 * Shows IP addresses and their host names as a two-column, sortable Swing table model. Its backing
 * data is the caller's mutable sequence of (ip, optional name) pairs. After construction,
 * resolveHostNames starts one background lookup per row. Each lookup then writes its result back
 * into that shared sequence and refreshes only the host-name cell. Rows whose lookup has not yet
 * finished show a placeholder.
 */
package org.renvano.visor.gui.tabs.host

import collection.mutable.IndexedSeq

import java.net.{InetSocketAddress, InetAddress}
import javax.swing.SwingWorker
import javax.swing.table.AbstractTableModel

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.renderers.VisorTextCellRenderer
import org.renvano.visor.gui.common.table.VisorTableModel

/**
 * Model with ips and host names.
 *
 * @param ips Sequence of ips and host names bindings.
 */
class VisorHostIPsTableModel(ips: IndexedSeq[(String, Option[String])]) extends AbstractTableModel with VisorTableModel {
    /** Columns movement disabled */
    @impl def isColumnDraggable(col: Int) = false

    @impl def getRowCount = ips.size

    @impl def getColumnCount = 2

    @impl def getValueAt(row: Int, col: Int): AnyRef = {
        val (ip, hostName) = ips(row)

        col match {
            case 0 => ip
            // None means this row's lookup has not finished or was never started, so a placeholder
            // is shown until done() stores Some.
            case 1 => hostName.getOrElse("Resolving...")
        }
    }

    override def getColumnName(col: Int): String =
        col match {
            case 0 => "IP"
            case 1 => "Host Name"
        }

    override def columnWidth(col: Int)= {
        col match {
            case 0 => 100
            case 1 => -100
        }
    }

    @impl def getToolTipText(col: Int) =
        col match {
            case 0 => "<html>Host <b>IP</b> Address</html>"
            case 1 => "<html>Host <b>Name</b></html>"
        }

    @impl def cellRenderer(col: Int) = new VisorTextCellRenderer(2)

    @impl def isColumnSortable(col: Int): Boolean = true

    /**
     * Try to resolve host names.
     */
    private[host] def resolveHostNames() {
        // The row index i is captured per worker, so each worker writes back only its own row even
        // though all of them run concurrently.
        0 until ips.size foreach (i => {
            val ip = ips(i)._1

            new SwingWorker[String, AnyRef] {
                override def doInBackground() = tryResolveHostName(ip)

                override def done() {
                    try {
                        // SwingWorker runs done() on the event dispatch thread, so mutating ips
                        // and firing the event stay on the UI thread. The ip is kept and the name
                        // becomes Some.
                        ips(i) = ip -> Some(get)

                        // Only the host-name column changes, so only cell (i, 1) is repainted.
                        fireTableCellUpdated(i, 1)
                    }
                }

                private def tryResolveHostName(ip: String): String = {
                    try {
                        // getByName accepts either a literal address or a name.
                        // getCanonicalHostName then performs the reverse lookup, falling back to
                        // the textual address when no name is found.
                        new InetSocketAddress(InetAddress.getByName(ip), 1234).getAddress.getCanonicalHostName
                    }
                    catch {
                        // Any failure becomes "<n/a>", so the worker always completes with a
                        // string and get in done() receives a value.
                        case ignore: Exception => "<n/a>"
                    }
                }
            }.execute()
        })
    }
}
