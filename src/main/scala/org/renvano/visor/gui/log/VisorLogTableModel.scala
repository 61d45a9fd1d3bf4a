package org.renvano.visor.gui.log

import org.renvano.grid.util.scala.impl
import javax.swing.table._
import org.renvano.visor.gui.common.table.VisorFilterableTableModel
import org.renvano.visor.gui.common.renderers._
import org.jetbrains.annotations.Nullable
import org.renvano.visor.gui.model._
import java.util.Comparator
import org.renvano.visor.gui.VisorGuiUtils
import VisorGuiUtils._
import org.renvano.visor.gui.model.data.{VisorUpdateSource, VisorEvent}
import org.renvano.visor.gui.model.data.VisorEventKind._
import VisorLogTableModel._

/**
 * ==Overview==
 * Visor GUI log table model.
 */
class VisorLogTableModel(@Nullable evtFilter: (VisorEvent) => Boolean, totalWidth: Int)
    extends VisorFilterableTableModel {
    // Internal rows array.
    private[this] var rows: Seq[VisorEvent] = Seq.empty

    // Default filter used when no event filter is provided.
    private[this] def dfltFilter(evt: VisorEvent) = true

    private[log] val msgRender = new VisorLogMessageCellRenderer(
        d => {
            val evt = d.asInstanceOf[VisorEvent]

            (if (evt.throttled) "Throttling: " else "") + evt.message
        },
        d => d.asInstanceOf[VisorEvent].tip,
        row => (subStringIndex(row)(0), filterLen)
    )

    // Register table in model to get events notifications.
    VisorGuiModel.cindy.register(this, VisorUpdateSource.EVENTS, _ => onEventsChange())

    @impl protected[this] def textToFilter(row: Int): String = msgRender.toString(rows(row))

    /** Number of columns. */
    @impl def getColumnCount(): Int = 4

    @impl def unfilteredRowCount = rows.size

    /**
     * Gets value at specified position.
     *
     * @param row Actual row (No transformation to filtered/sorted row will be applied).
     * @param col Actual column (No transformation to filtered/sorted column will be applied).
     */
    @impl def unfilteredValueAt(row: Int, col: Int): Any = {
        val evt = rows(row)

        col match {
            case 0 => evt.timestamp
            case 1 => evt
            case 2 => evt.kind
            case 3 => evt
        }
    }

    @impl def getToolTipText(col: Int): String = col match {
        case 0 => <html><b>Timestamp</b> Of Event{SORT_TOOLTIP_HTML} </html>
        case 1 => <html>Originating <b>Node ID8</b> Of Event{SORT_TOOLTIP_HTML} </html>
        case 2 => <html><b>Type</b> Of Event{SORT_TOOLTIP_HTML} </html>
        case 3 => <html>Log Event <b>Message</b>{SORT_TOOLTIP_HTML}</html>
    }

    /**
     * Gets cell renderer by column index.
     *
     * @param col Column index.
     */
    @impl def cellRenderer(col: Int): TableCellRenderer = col match {
        case 0 => new VisorTimeStampCellRenderer(<span><b>Event Timestamp</b> {"\u27af"} </span>)
        case 1 => new VisorLogSourceCellRenderer()
        case 2 => new VisorLogTypeCellRenderer()
        case 3 => msgRender
    }

    /**
     * Gets column width by column index.
     *
     * @param col Column index.
     */
    override def columnWidth(col: Int): Int = col match {
        case 0 => 150
        case 1 => 100
        case 2 => 45
        case 3 => -(totalWidth - columnWidth(0) - columnWidth(1) - columnWidth(2) - 25)
    }

    /**
     * Gets column name by column index.
     *
     * @param col Column index.
     */
    @impl override def getColumnName(col: Int): String = col match {
        case 0 => "Timestamp"
        case 1 => "Node ID8"
        case 2 => "Type"
        case 3 => "Message"
    }

    /**
     * Gets comparator for a column.
     *
     * @param col Column index in the model.
     */
    override def columnComparator(col: Int): Option[Comparator[_]] = col match {
        case 1 => NODE_ID_COMP
        case 2 => EVT_KIND_COMP
        case 3 => MSG_COMP
        case _ => None
    }

    def getSinceTime = if (rows.length > 0) rows(0).timestamp else System.currentTimeMillis

    def clear() {
        rows = Seq.empty[VisorEvent]

        notifyTableDataChanged()
    }

    /**
     * Cleans up resources associated with this table model.
     */
    def cleanup() {
        VisorGuiModel.cindy.unregister(this)
    }

    /**
     * Gets selected row or `-1` if no row selected.
     */
    private[log] def selectedRow =
        if (sortableTable == null) -1 else sortableTable.getSelectionModel.getMaxSelectionIndex

    /**
     * Gets selected event or `None`.
     */
    private[log] def selectedEvent = if (sortableTable == null)
        None
    else
        sortableTable.getSelectionModel.getMaxSelectionIndex match {
            case -1 => None
            case i => Option(rows(actualRowAt(i)))
        }

    /**
     * Gets event for specified row or `None` if row is incorrect.
     *
     * @param row Row in this model.
     */
    private[log] def event(row: Int) = if (row >= 0) Option(rows(actualRowAt(row))) else None

    @impl def selectionKeyAt(actualRow: Int): Long = rows(actualRow).id

    /** Main column to be shown after filtering and sorting. */
    override def mainColumn: Int = 3

    /**
     * Events change listener.
     */
    def onEventsChange() {
        // This listener updates table in Swing thread.
        if (sortableTable != null) {
            val evts = VisorGuiModel.cindy.events

            evts.read {
                val newRows = if (evtFilter != null) evts.toSeq(evtFilter) else evts.toSeq(dfltFilter _)

                eventQueue {
                    preserveSelection {
                        rows = newRows

                        notifyTableDataChanged()
                    }
                }
            }
        }
    }

    private[log] def eventIds = rows.map(_.id)

    /**
     * Gets event for specified row.
     *
     * @param row Row in this model.
     */
    def eventAt(row: Int) = rows(actualRowAt(row))
}

object VisorLogTableModel {
    /** Node ID column comparator. */
    final val NODE_ID_COMP = Some(new Comparator[VisorEvent] {
        override def compare(a: VisorEvent, b: VisorEvent) =
            if (a == null && b == null)
                0
            else if (a == null)
                -1
            else if (b == null)
                1
            else if (a.isVisor && b.isVisor)
                0
            else if (a.isVisor)
                -1
            else if (b.isVisor)
                1
            else
                a.nodeId.compareTo(b.nodeId)
    })

    /** Event kind column comparator. */
    final val EVT_KIND_COMP = Some(new Comparator[VisorEventKind] {
        override def compare(a: VisorEventKind, b: VisorEventKind) = {
            val src: String = if (a == null) null else a.toString
            val dest: String = if (b == null) null else b.toString

            if (src == null && dest == null)
                0
            else if (src == null)
                -1
            else if (dest == null)
                1
            else
                src.compareTo(dest)
        }
    })

    /** Log message column comparator. */
    final val MSG_COMP = Some(new Comparator[VisorEvent] {
        override def compare(a: VisorEvent, b: VisorEvent) = {
            val src: String = if (a == null) null else a.message
            val dest: String = if (b == null) null else b.message

            if (src == null && dest == null)
                0
            else if (src == null)
                -1
            else if (dest == null)
                1
            else
                src.compareTo(dest)
        }
    })
}
