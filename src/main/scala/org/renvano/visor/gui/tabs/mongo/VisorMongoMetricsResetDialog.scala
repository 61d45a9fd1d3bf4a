package org.renvano.visor.gui.tabs.mongo

import javax.swing.table.{AbstractTableModel, TableCellRenderer}
import java.awt.Window
import org.renvano.visor.gui.common.VisorActionDialog
import org.renvano.visor.gui.common.renderers._
import org.renvano.visor.gui.common.renderers.VisorAnimationState._
import org.renvano.visor.gui.common.table.VisorActionTableModel
import java.util.UUID
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.grid.util.scala.impl
import org.renvano.visor.utils.VisorRunnable._
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.log.VisorLogFormatter._
import org.renvano.visor.gui.log.VisorLogger._

/**
 * Reset Mongo Metrics Dialog.
 */
class VisorMongoMetricsResetDialog(win: Window) extends VisorActionDialog(
    win = win,
    mdl = new VisorMongoMetricsResetTableModel,
    closeButtonTooltip = <html><b>Closes</b>Reset Mongo Metrics Dialog</html>,
    bannerIco = "clock_history",
    bannerTitle = "Reset MongoDB Accelerator Metrics",
    bannerSubTitle = "Accelerator Nodes Count: {" + VisorGuiModel.cindy.mongos.size + ":b}") {
    // No-op.
}

/** Mongo reset metrics row. */
private case class VisorMongoMetricsResetRow(
    nid: UUID,
    ip: String) {

    @volatile private var status = PENDING

    def finish(success: Boolean) {
        status = if (success) SUCCESS else FAILED
    }

    def value(col: Int) = col match {
        case 0 => nid
        case 1 => ip
        case 2 => status
    }
}

/**
 * Mongo metrics reset table model.
 */
private class VisorMongoMetricsResetTableModel extends AbstractTableModel
    with VisorActionTableModel {

    @impl protected def threadName(): String = "mongo-metrics-reset"

    val rows = VisorGuiModel.cindy.mongos.keys.map(nid =>
        VisorMongoMetricsResetRow(nid, VisorGuiModel.cindy.nodesById(nid).ipCanonical)).toSeq

    /**
     * Marks row as failed.
     *
     * @param row Row.
     * @param e Exception if failed to reset Mongo metrics at remote node or `null`.
     */
    private[this] def failed(row: VisorMongoMetricsResetRow, e: Exception) {
        failCnt.getAndIncrement

        omg("Visor failed to reset MongoDB Accelerator metrics at node: %s.".format(nodeId(row.nid)), e)

        eventQueue(() => {
            row.finish(false)

            notifyTableDataChanged()
        })
    }

    @impl def start() {
        pool.submit(() => {
            for (row <- rows) {
                if (VisorGuiModel.cindy.mongoMetricsReset(row.nid))
                    try {
                        okCnt.getAndIncrement

                        fyi("Visor reset MongoDB Accelerator metrics at node: %s.".format(nodeId(row.nid)))

                        eventQueue(() => {
                            row.finish(true)

                            notifyTableDataChanged()
                        })
                    }
                    catch {
                        case e: Exception => failed(row, e)
                    }

                else
                    failed(row, null)
            }
        })
    }

    @impl def getColumnCount(): Int = 3

    @impl def getRowCount(): Int = rows.size

    @impl def valueAt(row: Int, col: Int) = rows(row).value(col)

    @impl def getToolTipText(col: Int): String = col match {
        case 0 => <html><b>Node ID8</b>{SORT_TOOLTIP_HTML}</html>
        case 1 => <html><b>Primary IP Address Of Node</b>{SORT_TOOLTIP_HTML}</html>
        case 2 => <html><b>Status</b>{SORT_TOOLTIP_HTML}</html>
    }

    @impl def cellRenderer(col: Int): TableCellRenderer = col match {
        case 0 => new VisorNodeId8CellRenderer
        case 1 => new VisorTextCellRenderer
        case 2 => new VisorAnimatedCellRenderer
    }

    override def getColumnName(col: Int) = col match {
        case 0 => "Node ID8"
        case 1 => "Node IP"
        case 2 => "Status"
    }

    @impl def selectionKeyAt(actualRow: Int): UUID =
        rows(actualRow).nid
}

/**
 * Companion object.
 */
object VisorMongoMetricsResetDialog {
    /**
     * Creates and shows modal dialog to reset MongoDB Accelerator metrics.
     *
     * @param win Parent window.
     */
    def openFor(win: Window) {
        new VisorMongoMetricsResetDialog(win) centerShow()
    }
}
