/*
 * Shows a node's MAC addresses in a single sortable column. Each hex string is converted once, at
 * construction, into colon-separated byte pairs. All row reads come from that formatted copy, not
 * from the input sequence.
 */
package org.renvano.visor.gui.tabs.host

import javax.swing.table.AbstractTableModel

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.renderers.VisorTextCellRenderer
import org.renvano.visor.gui.common.table.VisorTableModel

/**
 * Interlayer between collect of hosts data and host's macs table.
 *
 * @param macs MACs of node.
 */
class VisorHostMACsTableModel(macs: IndexedSeq[String]) extends AbstractTableModel with VisorTableModel {
    /**
     * Formatted macs.
     */
    private[this] val macsFormatted = macs.map(formatMac)

    /** Columns movement disabled */
    @impl def isColumnDraggable(idx: Int) = false

    @impl def getRowCount = macsFormatted.size

    @impl def getColumnCount = 1

    @impl def getValueAt(row: Int, col: Int): String = {
        // The model has exactly one column.
        assert(col == 0)

        macsFormatted(row)
    }

    override def getColumnName(col: Int) = "MAC"

    @impl def getToolTipText(col: Int) = "<html><b>MAC</b> Address</html>"

    @impl def cellRenderer(col: Int) = new VisorTextCellRenderer(2)

    @impl def isColumnSortable(col: Int): Boolean = true

    /**
     * Formats MAC address.
     *
     * @param mac MAC address as string of hex digits.
     * @return Formatted mac address.
     */
    private def formatMac(mac: String): String = {
        // Empty or odd-length strings cannot split into whole pairs and are returned unchanged.
        // This also keeps iter.next() below from running on an empty iterator.
        if (mac.isEmpty || mac.length % 2 != 0) {
            mac
        }
        else {
            val iter = mac.grouped(2)

            // For example, "0A1B2C" groups into "0A", "1B", "2C". next() consumes "0A" as the
            // seed, and the fold appends the rest, giving "0A:1B:2C".
            iter.foldLeft(iter.next())(_ + ":" + _)
        }
    }
}
