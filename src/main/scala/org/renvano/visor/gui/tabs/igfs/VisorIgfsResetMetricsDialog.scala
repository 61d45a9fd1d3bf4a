package org.renvano.visor.gui.tabs.igfs

import org.apache.ignite.internal.util.scala.impl
import org.renvano.visor.gui.common.VisorActionDialog
import org.renvano.visor.gui.common.renderers._
import org.renvano.visor.gui.common.table.{VisorActionTableModel, VisorActionTableModelRow}
import org.renvano.visor.gui.model.VisorGuiModel.cindy
import org.renvano.visor.gui.model.data.VisorNode
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.log.VisorLogger._
import org.renvano.visor.gui.log.VisorLogFormatter._
import org.renvano.visor.utils.VisorDebug._

import org.apache.ignite.internal.visor.igfs.VisorIgfs
import org.renvano.visor.common.VisorComparator

import java.awt.Window
import java.util.{Comparator, UUID}
import javax.swing.table.{AbstractTableModel, TableCellRenderer}

/**
 * Reset IGFS metrics prompt dialog.
 *
 * @param win Parent window.
 * @param igfss Sequence of IGFSs to reset metrics for.
 */
class VisorIgfsResetMetricsDialog(
    igfss: Seq[(String, Seq[VisorNode])],
    win: Window
) extends VisorActionDialog(
    win,
    new VisorIgfsResetMetricsTableModel(igfss),
    <html><b>Closes</b> Reset IGFS Metrics Dialog</html>,
    "clock_history",
    "Reset IGFS Metrics",
    "Reset Metrics At IGFS Instances: {" + igfss.length + ":b}",
    "No IGFS To Reset Metrics") {
    // No-op.
}

/**
 * Reset IGFS metrics dialog companion object.
 */
object VisorIgfsResetMetricsDialog {
    /**
     * Opens IGFS reset metrics dialog.
     *
     * @param igfss IGFS to reset metrics for.
     * @param win Parent window.
     */
    def openFor(igfss: Seq[VisorIgfs], win: Window) {
        def nodes(name: String): Seq[VisorNode] =
            cindy.igfsNodes(name).flatMap(cindy.nodesById.get)

        new VisorIgfsResetMetricsDialog(
            igfss.map(igfs => (igfs, igfs.getName)).map { case (_, name) => name -> nodes(name) },
            win
        ).centerShow()
    }
}

/**
 * Table model to reset IGFS metrics.
 */
private class VisorIgfsResetMetricsTableModel(
    igfss: Seq[(String, Seq[VisorNode])]
) extends AbstractTableModel with VisorActionTableModel {
    assert(igfss != null)
    assert(igfss.nonEmpty)

    /** All nodes where IGFS proxy should reset metrics. */
    val nodes: Seq[VisorNode] = igfss.flatMap(_._2).distinct

    assert(nodes != null)
    assert(nodes.nonEmpty)

    /** IGFSs data to display in dialog. */
    private[this] val rows: Seq[VisorIgfsResetMetricsRow] =
        nodes.map(n => new VisorIgfsResetMetricsRow(n.id, n.ipCanonical)).
            sortBy(_.nid.toString)

    @impl protected def threadName(): String = "igfs-reset-metrics"

    @impl def start() {
        pool.spawn("resetIgfsMetrics", {
            def igfsNames(nid: UUID): Seq[String] =
                igfss withFilter(_._2.exists(_.id == nid)) map(_._1)

            for (igfsRow <- rows) {
                try {
                    debugModel()

                    if (cindy.igfsResetMetrics(igfsRow.nid, igfsNames(igfsRow.nid))) {
                        succeed()

                        fyi("Visor reset metrics at node: %s.".format(nodeId(igfsRow.nid)))

                        eventQueue {
                            igfsRow.succeed
                            notifyTableDataChanged
                        }
                    }
                    else
                        failed(igfsRow, null)
                }
                catch {
                    case e: Throwable => failed(igfsRow, e)
                }
            }
        })
    }

    @impl def getColumnCount(): Int = 3
    @impl def getRowCount(): Int = rows.size

    @impl def valueAt(row: Int, col: Int): Any = {
        val igfs = rows(row)

        col match {
            case 0 ⇒ igfs.nid
            case 1 ⇒ igfs.ip
            case 2 ⇒ igfs.state
        }
    }

    private[this] def failed(row: VisorIgfsResetMetricsRow, e: Throwable) {
        failed()

        omg(
            "Visor failed to reset IGFS metrics at node: %s.".format(nodeId(row.nid)),
            e
        )

        eventQueue {
            row.failed
            notifyTableDataChanged
        }
    }

    @impl override def getToolTipTextXml(col: Int) = {
        col match {
            case 0 ⇒ <html>
                <b>Node ID8</b>{SORT_TOOLTIP_HTML}
            </html>
            case 1 ⇒ <html>
                <b>Primary IP Address Of Node</b>{SORT_TOOLTIP_HTML}
            </html>
            case 2 ⇒ <html>
                <b>Status</b>{SORT_TOOLTIP_HTML}
            </html>
        }
    }

    @impl def cellRenderer(col: Int): TableCellRenderer = {
        col match {
            case 0 ⇒ new VisorNodeId8CellRenderer
            case 1 ⇒ new VisorTextCellRenderer
            case 2 ⇒ new VisorAnimatedCellRenderer
        }
    }

    override def columnComparator(col: Int): Option[Comparator[_]] = col match {
        case 0 => VisorComparator.NODE_ID8_COMP
        case _ => None
    }

    override def getColumnName(col: Int): String = {
        col match {
            case 0 ⇒ "Node ID8"
            case 1 ⇒ "Node IP"
            case 2 ⇒ "Status"
        }
    }

    override def columnWidth(col: Int): Double = {
        col match {
            case 0 ⇒ 45 // Node ID8.
            case 1 ⇒ 45 // Node IP.
            case 2 ⇒ 10 // Status.
        }
    }

    /**
     * Gets key at given `actualRow`.
     *
     * @param actualRow Actual row in the model.
     */
    @impl def selectionKeyAt(actualRow: Int): UUID = rows(actualRow).nid
}

/**
 * Descriptor of IGFS to display in table.
 *
 * @param nid Node id.
 * @param ip Node IP address.
 */
private case class VisorIgfsResetMetricsRow(
    nid: UUID,
    ip: String
) extends VisorActionTableModelRow
