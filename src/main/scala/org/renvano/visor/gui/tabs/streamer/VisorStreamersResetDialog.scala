package org.renvano.visor.gui.tabs.streamer

import java.awt.Window
import java.util.{Comparator, UUID}
import javax.swing.table.{AbstractTableModel, TableCellRenderer}

import org.renvano.visor.gui.common.VisorActionDialog
import org.renvano.visor.gui.common.renderers._
import org.renvano.visor.gui.common.table.VisorActionTableModel
import org.renvano.visor.gui.log.{VisorLogFormatter, VisorLogger}
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.grid.util.scala.impl
import org.renvano.visor.utils.VisorRunnable._

/**
 * Reset streamers dialog.
 */
class VisorStreamersResetDialog(
    streamerNames: Seq[String],
    win: Window) extends
VisorActionDialog(
    win,
    new VisorStreamersResetTableModel(streamerNames),
    <html><b>Closes</b>Reset Streamers Dialog</html>,
    "clock_history",
    "Reset Streamers",
    "Streamers: {" + streamerNames.size + ":b}") {
    // No-op.
}

/**
 * Row of the streamers reset table.
 */
private case class VisorStreamersResetRow(streamer: String, nid: UUID, ip: String) {
    /** Action state. */
    @volatile private var status: VisorAnimationState.Value = VisorAnimationState.PENDING

    /** Action finished. */
    def finish(success: Boolean) {
        status = if (success) VisorAnimationState.SUCCESS else VisorAnimationState.FAILED
    }

    /**
     *  Column value.
     *
     *  @param col Column index.
     */
    def value(col: Int): Comparable[_ >: String with UUID with VisorAnimationState.Value <: Comparable[_ >:
    String with UUID with VisorAnimationState.Value <: java.io.Serializable] with java.io.Serializable] with
    java.io.Serializable = {
        col match {
            case 0 => streamer
            case 1 => nid
            case 2 => ip
            case 3 => status
        }
    }
}

/**
 * Reset streamers table.
 *
 * @param streamerNames Selected streamers
 */
private class VisorStreamersResetTableModel(streamerNames: Seq[String]) extends AbstractTableModel
with VisorActionTableModel {
    assert(streamerNames != null)

    private[this] val streamers = VisorGuiModel.cindy.streamers

    private[this] val rows = {
        streamerNames.map(s =>
            streamers.filter(p => p._2.exists(_.name == s)).keys.flatMap(id => {
                VisorGuiModel.cindy.nodesById.get(id)
            }).map(n => new VisorStreamersResetRow(s, n.id, n.ipCanonical))).flatten
    }

    /**
     * Method returns name for thread handling streamers reset logic
     */
    @impl protected def threadName() = "streamers-reset"

    /**
     * Handler called to perform streamer reset action.
     */
    @impl def start() {
        rows foreach (row => {
            pool.submit(toVisorRunnable {() =>
                if (VisorGuiModel.cindy.streamerReset(row.nid, row.streamer)) {
                    okCnt.getAndIncrement

                    VisorLogger.fyi("Visor reset streamer %s at node: %s."
                        .format(VisorLogFormatter.streamerId(row.streamer), VisorLogFormatter.nodeId(row.nid)))

                    eventQueue({
                        row.finish(success = true)

                        notifyTableDataChanged()
                    })
                }
                else
                    failed(row, null)
            })
        })
    }

    private[this] def failed(row: VisorStreamersResetRow, e: Exception) {
        failCnt.getAndIncrement()

        VisorLogger.omg("Visor failed to reset streamer %s at node: %s."
            .format(VisorLogFormatter.streamerId(row.streamer), VisorLogFormatter.nodeId(row.nid)), e)

        eventQueue({
            row.finish(success = false)

            notifyTableDataChanged()
        })
    }

    /**
     * Returns the number of columns in this table.
     *
     * @return The number of columns in this table.
     */
    @impl def getColumnCount = 4

    /**
     * Returns the number of rows in this table.

     * @return The number of rows in this table.
     */
    @impl def getRowCount = {
        rows.size
    }

    /**
     * Returns object at given row and column in this table.
     *
     * @param row Table row.
     * @param col Table columns.
     * @return Object at given row and column.
     */
    @impl def valueAt(row: Int, col: Int) = {
        rows(row).value(col)
    }

    /**
     * Returns tooltip for the columns of this table.
     *
     * @param col Column index.
     * @return Tooltip text.
     */
    @impl def getToolTipText(col: Int) = {
        col match {
            case 0 => "<html><b>Streamer</b>" + SORT_TOOLTIP
            case 1 => "<html><b>Node ID8</b>" + SORT_TOOLTIP
            case 2 => "<html><b>Primary IP Address Of Node</b>" + SORT_TOOLTIP
            case 3 => "<html><b>Status</b>" + SORT_TOOLTIP
        }
    }

    /**
     * Returns renderer at given row and column in this table.
     *
     * @param col Table column.
     * @return Renderer at given row and column.
     */
    @impl def cellRenderer(col: Int): TableCellRenderer = col match {
        case 0 => new VisorTextCellRenderer
        case 1 => new VisorNodeId8CellRenderer
        case 2 => new VisorTextCellRenderer
        case 3 => new VisorAnimatedCellRenderer
    }

    override def columnComparator(col: Int): Option[Comparator[_]] = {
        if (col == 1) VisorNodeId8CellRenderer.NODE_ID8_COMPARATOR else None
    }

    /**
     *
     * @param col Column index.
     * @return Column name.
     */
    override def getColumnName(col: Int) = {
        col match {
            case 0 => "Streamer"
            case 1 => "Node ID8"
            case 2 => "Node IP"
            case 3 => "Status"
        }
    }

    /**
     *
     * @param col Column index.
     * @return Column width.
     */
    override def columnWidth(col: Int) = {
        col match {
            case _ => 100
        }
    }

    /**
     *
     * @param actualRow Row index.
     * @return Selection key.
     */
    @impl def selectionKeyAt(actualRow: Int): String = {
        val row = rows(actualRow)

        (row.streamer + row.nid)
    }
}

/**
 * Companion object for dialog creation method.
 */
object VisorStreamersResetDialog {
    /**
     * Opens dialog.
     */
    def openFor(streamersNames: Seq[String], win: Window) {
        new VisorStreamersResetDialog(streamersNames, win).centerShow()
    }
}
