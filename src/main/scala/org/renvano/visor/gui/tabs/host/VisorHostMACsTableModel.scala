package org.renvano.visor.gui.tabs.host

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils
import org.renvano.visor.gui.common.table.VisorTableModel

import javax.swing.table._
import org.renvano.visor.gui.common.renderers.VisorTextCellRenderer

import scala.collection.JavaConversions._

/**
 * Visor node's network MACs table model.
 */
class VisorHostMACsTableModel(private[this] val macs: Seq[String]) extends AbstractTableModel with VisorTableModel {
    /** Convert MACs to string representation. */
    private[this] val macsFormatted = macs.map(formatMac).sortBy(_.toString())

    /** @return `False` as visor's tables cannot be reordered by user. */
    override def isColumnDraggable(col: Int) = false

    /**
     * @return Number of table rows.
     */
    @impl def getRowCount() = macsFormatted.size

    /**
     * @return Number of table columns.
     */
    @impl def getColumnCount() = 1

    /**
     * Get column value.
     *
     * @param row Row index.
     * @param col Column index.
     * @return Value in specified cell.
     */
    @impl def valueAt(row: Int, col: Int) = {
        assert(col == 0)

        macsFormatted(row)
    }

    /**
     * @param col Column index.
     * @return Column name.
     */
    override def getColumnName(col: Int) = "MAC"

    /**
     * @param col Column index.
     * @return Tool tip for this column.
     */
    @impl def getToolTipText(col: Int): String = VisorGuiUtils.xmlElementToString(<html><b>MAC</b> Address</html>)

    /** Custom renderer for this table. */
    @impl def cellRenderer(col: Int) = {
        new VisorTextCellRenderer(2)
    }

    /**
     * Convert MAC address to symbolic representation.
     *
     * @param mac MAC address as string to convert.
     * @return Formatted MAC.
     */
    private def formatMac(mac: String) =
        if (mac.isEmpty || (mac.length % 2) != 0) {
            mac
        }
        else {
            val bytes = mac.grouped(2).toArray

            bytes.mkString(":")
        }

    @impl def selectionKeyAt(actualRow: Int): String = macsFormatted(actualRow)
}
