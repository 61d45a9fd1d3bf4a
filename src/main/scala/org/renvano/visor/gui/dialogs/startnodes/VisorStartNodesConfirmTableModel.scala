package org.renvano.visor.gui.dialogs.startnodes

import java.net.InetAddress
import java.util.Comparator
import javax.swing.SwingUtilities
import javax.swing.table.{AbstractTableModel, TableCellRenderer}

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils
import org.renvano.visor.gui.common.renderers.{VisorTextCellRenderer, VisorWarningCellRenderer}
import org.renvano.visor.gui.common.table.VisorTableModel

import scala.collection.mutable
import VisorGuiUtils._

/**
 * Starting nodes confirmation dialog table model.
  *
  * @param restart Whether or not to display restart nodes dialog.
 */
final class VisorStartNodesConfirmTableModel(restart: Boolean) extends AbstractTableModel with VisorTableModel {
    /** Table rows. */
    private[this] val rows = mutable.Buffer.empty[VisorStartNodesConfirmRow]

    @impl def getRowCount(): Int = {
        rows.size
    }

    @impl def getColumnCount(): Int = {
        3
    }

    @impl def cellRenderer(col: Int): TableCellRenderer = {
        col match {
            // Warn about hosts with no nodes to start.
            case 2 ⇒ new VisorWarningCellRenderer((data: Any) ⇒ data.asInstanceOf[Int] == 0)

            case _ ⇒ new VisorTextCellRenderer()
        }
    }

    @impl def valueAt(rowIdx: Int, colIdx: Int): Any = {
        val row = rows(rowIdx)

        (colIdx: @unchecked) match {
            case 0 ⇒ row.host

            case 1 ⇒ row.running

            case 2 ⇒ row.toStart

            case _ ⇒
                assert(false)

                ""
        }
    }

    @impl def getToolTipText(col: Int): String = {
        (col: @unchecked) match {
            case 0 ⇒ xmlElementToString(<html><b>Host To Start Nodes On</b>{SORT_TOOLTIP_HTML}</html>)

            case 1 ⇒ xmlElementToString(<html><b>Number Of Nodes Already Running On This Host</b>{SORT_TOOLTIP_HTML}</html>)

            case 2 ⇒ xmlElementToString(<html><b>Number Of Nodes Being {if (restart) "Restarted" else "Started"}</b>{SORT_TOOLTIP_HTML}</html>)

            case _ ⇒
                assert(false)

                ""
        }
    }

    override def columnWidth(col: Int): Int = {
        (col: @unchecked) match {
            case 0 ⇒ -400

            case 1 ⇒ 55

            case 2 ⇒ 55

            case _ ⇒
                assert(false)

                0
        }
    }

    override def getColumnName(col: Int): String = {
        (col: @unchecked) match {
            case 0 ⇒ "Host"

            case 1 ⇒ "Running"

            case 2 ⇒
                if (restart)
                    "To Be Restarted"
                else
                    "To Be Started"

            case _ ⇒
                assert(false)

                ""
        }
    }

    override def columnComparator(col: Int): Option[Comparator[_]] =
        col match {
            case 0 ⇒ VisorStartNodesConfirmTableModel.IP_ADDRESS_COMPARATOR

            case _ ⇒ None
        }

    /**
     * Updates table row with new data.
     *
     * @param row Row data.
     */
    def updateRow(row: (String, Int, Int)) {
        assert(SwingUtilities.isEventDispatchThread)

        val ix = rows.indexWhere(_.host.equalsIgnoreCase(row._1))

        row._3 match {
            case -2 ⇒
                rows(ix) = VisorStartNodesConfirmRow(
                    xmlElementToString(<html><b>Failed to resolve host address:</b> {row._1}</html>),
                    0,
                    0
                )

            case -1 ⇒
                rows(ix) = VisorStartNodesConfirmRow(
                    xmlElementToString(<html><b>Unknown host:</b> {row._1}</html>), 0, 0)

            case _ ⇒
                rows(ix) = VisorStartNodesConfirmRow(row._1, row._2, row._3)
        }

        fireTableRowsUpdated(ix, ix)
    }

    /**
     * Add row with new data.
     *
     * @param row Row data.
     */
    def addRow(row: (String, Int, Int)) {
        assert(SwingUtilities.isEventDispatchThread)

        // Add new row.
        rows += VisorStartNodesConfirmRow(row._1, row._2, row._3)

        fireTableRowsInserted(rows.size - 1, rows.size - 1)
    }

    /**
     * Checks that all rows has starting nodes.
     */
    def allRowsHaveStartingNodes: Boolean = {
        rows.foreach(row ⇒ if (row.toStart == 0) return false)

        true
    }

    /**
     * Calculates how many unique hosts we're going to start nodes on.
     */
    def uniqueHostCnt: Int = {
        rows.filter(_.toStart > 0).map(_.host).distinct.size
    }

    @impl def selectionKeyAt(actualRow: Int): String = {
        rows(actualRow).host
    }

    override def sortColumns: Seq[Nothing] = Seq.empty
}

/**
 * Starting nodes confirmation dialog table model.
 */
object VisorStartNodesConfirmTableModel extends Serializable {
    /** IP address Ordering so that 1.100 goes after 1.99. */
    final val IP_ADDRESS_COMPARATOR = Some(new Ordering[String] {
        def compare(first: String, second: String): Int = {
            val adr1 = try {
                InetAddress.getByName(first)
            }
            catch {
                case ignore: Exception ⇒
                    null
            }

            val adr2 = try {
                InetAddress.getByName(second)
            }
            catch {
                case ignore: Exception ⇒
                    null
            }

            if (adr1 == null && adr2 == null)
                return first.compareToIgnoreCase(second)

            if (adr1 == null)
                return 1

            if (adr2 == null)
                return -1

            val ba1 = adr1.getAddress
            val ba2 = adr2.getAddress

            // Must compare InetAddresses in 2-step.
            // 1. Address kind.
            if (ba1.length < ba2.length)
                return -1

            if (ba1.length > ba2.length) {
                return 1
            }

            // 2. Address byte-by-byte.
            def unsignedByteToInt(b: Byte): Int = b.asInstanceOf[Int] & 0xff

            for (i <- 0 until ba1.length) {
                val b1: Int = unsignedByteToInt(ba1(i))
                val b2: Int = unsignedByteToInt(ba2(i))

                if (b1 < b2) {
                    return -1
                }

                if (b1 > b2) {
                    return 1
                }
            }

            0
        }
    })
}
