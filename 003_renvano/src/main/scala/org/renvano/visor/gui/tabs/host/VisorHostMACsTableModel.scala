package org.renvano.visor.gui.tabs.host

import org.renvano.visor.gui.common.table.VisorTableModel
import javax.swing.table.AbstractTableModel
import org.renvano.visor.gui.common.renderers.VisorTextCellRenderer
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils._

/**
 * MAC addresses table model.
 */
class VisorHostMACsTableModel(macs: Seq[String]) extends AbstractTableModel with VisorTableModel {
    private[this] val macsFormatted = macs.map(formatMac)

    override def isColumnDraggable(col: Int) = false

    @impl def getRowCount() = macsFormatted.size
    @impl def getColumnCount() = 1
    @impl def valueAt(row: Int, col: Int): String = { assert(col == 0); macsFormatted(row) }

    override def getColumnName(col: Int): String = "MAC"

    @impl def getToolTipText(col: Int) = xmlElementToString(<html><b>MAC</b> Address</html>)

    @impl def cellRenderer(col: Int) = new VisorTextCellRenderer(2)

    /**
     * Format MAC address (as XX:XX:XX:XX:XX:XX) if possible, or return original.
     *
     * @param mac MAC address to re-format (if needed).
     */
    private def formatMac(mac: String): String = {
        if (!mac.isEmpty && mac.length % 2 == 0)
            mac.grouped(2).mkString(":")
        else
            mac
    }

    @impl def selectionKeyAt(actualRow: Int): String = macs(actualRow)
}
