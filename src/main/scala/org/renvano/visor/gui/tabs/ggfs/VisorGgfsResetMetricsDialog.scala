package org.renvano.visor.gui.tabs.ggfs

import java.awt.Window

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.VisorActionDialog
import org.renvano.visor.gui.common.renderers.VisorAnimationState._
import org.renvano.visor.gui.common.renderers.{VisorAnimatedCellRenderer, VisorNodeId8CellRenderer, VisorTextCellRenderer}
import org.renvano.visor.gui.common.table.VisorActionTableModel
import org.renvano.visor.gui.log.VisorLogFormatter._
import org.renvano.visor.gui.log.VisorLogger._
import org.renvano.visor.gui.model.VisorGuiModel._
import org.renvano.visor.gui.VisorGuiUtils
import org.renvano.visor.utils.VisorRunnable._
import org.renvano.visor.gui.model.data.{VisorGgfs, VisorNode}
import VisorGuiUtils._
import VisorNodeId8CellRenderer._
import java.util.{Comparator, UUID}
import javax.swing.table.{AbstractTableModel, TableCellRenderer}

/**
 * Snapshot row state: each node is showed in row.
 * Class's fields are update to keep operation's progress status.
 */
private case class VisorGgfsResetMetricsRow(
    nid: UUID,
    ip: String) {
    @volatile private var status = PENDING

    def finish(success: Boolean): Unit = {
        status = if (success) SUCCESS else FAILED
    }

    def value(col: Int) = col match {
        case 0 => nid
        case 1 => ip
        case 2 => status
    }
}

/**
 * Table model of reset GGFS metrics dialog.
 */
private class VisorGgfsResetMetricsTableModel(
    nodes: Seq[VisorNode],
    ggfsNames: Seq[String]
) extends AbstractTableModel with VisorActionTableModel {
    assert(nodes != null)
    assert(nodes.nonEmpty)
    assert(ggfsNames != null)
    assert(ggfsNames.nonEmpty)

    /** Rows, one per node. */
    private[this] val rows = nodes.map(node => new VisorGgfsResetMetricsRow(node.id, node.ipCanonical))

    @impl protected def threadName() = "ggfs-reset-metrics"

    private [this] def failed(row: VisorGgfsResetMetricsRow, e: Exception) {
        failCnt.getAndIncrement()

        omg("Visor failed to reset GGFS metrics at node: %s.".format(nodeId(row.nid)), e)

        eventQueue({
            row.finish(false)

            notifyTableDataChanged()
        })
    }

    @impl def start() {
        pool.submit(toVisorRunnable(() => {
            rows.foreach(row =>
                try {
                    if (cindy.ggfsResetMetrics(row.nid, ggfsNames)) {
                        try {
                            okCnt.getAndIncrement()

                            fyi("Visor reset metrics at node: %s.".format(nodeId(row.nid)))

                            eventQueue({
                                row.finish(true)

                                notifyTableDataChanged()
                            })
                        }
                        catch {
                            case e: Exception => failed(row, e)
                        }
                    }
                    else
                        failed(row, null)
                }
                catch {
                    case e: Exception => failed(row, e)
                }
            )
        }))
    }

    @impl def getColumnCount() = 3

    @impl def getRowCount() = rows.size

    @impl def valueAt(row: Int, col: Int) = {
        rows(row).value(col)
    }

    @impl def getToolTipText(col: Int) = col match {
        case 0 => "<html><b>Node ID8</b>" + SORT_TOOLTIP
        case 1 => "<html><b>Primary IP Address Of Node</b>" + SORT_TOOLTIP
        case 2 => "<html><b>Status</b>" + SORT_TOOLTIP
    }

    @impl def cellRenderer(col: Int): TableCellRenderer = col match {
        case 0 => new VisorNodeId8CellRenderer()
        case 1 => new VisorTextCellRenderer()
        case 2 => new VisorAnimatedCellRenderer()
    }

    override def columnComparator(col: Int): Option[Comparator[_]] =
        if (col == 0) NODE_ID8_COMPARATOR else None

    override def getColumnName(col: Int) =
        col match {
            case 0 => "Node ID8"
            case 1 => "Node IP"
            case 2 => "Status"
        }

    override def columnWidth(col: Int): Int =
        col match {
            case 0 => 100
            case 1 => 100
            case 2 => 100
        }

    @impl def selectionKeyAt(actualRow: Int) = rows(actualRow).nid
}

object VisorGgfsResetMetricsDialog {
    /**
     * Creates new dialog for given instances.
     *
     * @param ggfss List of GGFS instances.
     * @param win Parent window.
     */
    def openFor(ggfss: Seq[VisorGgfs], win: Window) {
        // GGFS instances may run on different nodes.
        val nodes = ggfss.map(ggfs => cindy.ggfsNodes(ggfs.name)).flatten.toSet.flatMap(
            (nid: UUID) => cindy.nodesById.get(nid)).toSeq

        new VisorGgfsResetMetricsDialog(nodes, ggfss, win).centerShow()
    }
}

/**
 * Reset GGFS metrics dialog.
 */
class VisorGgfsResetMetricsDialog(
    nodes: Seq[VisorNode],
    ggfss: Seq[VisorGgfs],
    win: Window
) extends VisorActionDialog(
        win,
        new VisorGgfsResetMetricsTableModel(nodes, ggfss.map(_.name)),
        xmlElementToString(
            <html><b>Closes</b>Reset GGFS Metrics Dialog</html>
        ),
        "clock_history",
        "Reset GGFS Metrics",
        "Reset Metrics At GGFS Instances: {" + ggfss.length + ":b}"
) {}
