package org.renvano.visor.gui.tabs.host

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.table.VisorTableModel
import org.renvano.visor.gui.VisorGuiUtils._
import scala.collection.Seq
import org.renvano.visor.gui.common.renderers.VisorTextCellRenderer
import javax.swing.table.AbstractTableModel

/**
 * MACs table model where $key is MAC.
 *
 * @param macs MACs sequence.
 */
class VisorHostMACsTableModel(macs: Seq[String]) extends AbstractTableModel with VisorTableModel {
    /** MAC address formatting. */
    private def formatMac(mac: String): String =
        if (!mac.isEmpty && mac.length % 2 == 0) mac.grouped(2).mkString(":") else mac

    /** All formatted MACs. */
    private val macsFormatted = macs.map(formatMac)

    override def isColumnDraggable(col: Int) = false

    @impl def getRowCount() = macsFormatted.size

    @impl def getColumnCount() = 1

    @impl def valueAt(row: Int, col: Int): String = {
        assert(col == 0)

        macsFormatted(row)
    }

    override def getColumnName(col: Int) = "MAC"

    @impl def getToolTipText(col: Int): String =
        xmlElementToString(<html><b>MAC</b> Address</html>)

    /**
     * @param col Column index in the model.
     */
    @impl def cellRenderer(col: Int) = new VisorTextCellRenderer(2)

    @impl def selectionKeyAt(actualRow: Int) = macs(actualRow)
}
