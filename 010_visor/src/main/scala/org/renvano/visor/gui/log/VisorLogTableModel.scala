/*
 * Keeps a Swing table model of log events taken from the shared `cindy` model, shown in four
 * columns: timestamp, source node, type and message. At construction it registers with `cindy` for
 * EVENTS updates. Each update runs `onEventsChange` through `eventQueue`. That method copies the
 * events, narrowed by `evtFilter` when one is given, into a 5000-slot circular buffer if the head
 * id, tail id or size changed. It then rebuilds the filter indexes, fires a data change and
 * reselects the previously selected event by its id. Nearly every access to the buffer holds the
 * buffer's mutex, and updates take that lock before the events collection's lock.
 */
package org.renvano.visor.gui.log

import javax.swing.table.TableCellRenderer
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common.renderers._
import org.renvano.visor.gui.common.table.VisorFilterableTableModel
import org.renvano.visor.gui.model.VisorGuiModel.cindy
import org.renvano.visor.gui.model.{VisorEvent, VisorUpdateSource}
import org.renvano.visor.utils.VisorCircularBuffer
import org.jetbrains.annotations.Nullable

import com.jidesoft.grid.SortableTableModel

/**
 * Log table model implementation.
 */
class VisorLogTableModel(@Nullable evtFilter: VisorEvent => Boolean, totalWidth: Int)
    extends VisorFilterableTableModel {
    /**
     * Holds at most 5000 events and is refilled by `onEventsChange`; its `mutex` is the lock that
     * the readers and writers below synchronize on.
     */
    private[this] val rows = VisorCircularBuffer[VisorEvent](5000)

    /**
     * The display text adds a "Throttling: " prefix for throttled events and the tooltip is the
     * event's `tip`. The third function maps a row to the first entry of `subStringIndex(row)`
     * paired with `filterLen`.
     */
    private[log] val messageRender = new VisorLogMessageRenderer(
        (d: AnyRef) => {
            val evt = d.asInstanceOf[VisorEvent]

            (if (evt.throttled) "Throttling: " else "") + evt.message
        },
        (d: AnyRef) => d.asInstanceOf[VisorEvent].tip,
        (row: Int) => (subStringIndex(row)(0), filterLen)
    )

    @impl def isColumnDraggable(col: Int) = true

    @impl def isColumnSortable(col: Int) = true

    /**
     * Reads the superclass count under the buffer lock so it cannot interleave with a refill in
     * `onEventsChange`.
     */
    override def getRowCount(): Int = rows.mutex.synchronized { super.getRowCount }

    @impl def getColumnCount(): Int = 4

    /**
     * Columns 1 and 3 return the whole event so their renderers can choose which fields to show;
     * any column outside 0 to 3 throws a `MatchError`.
     */
    @impl def unfilteredValueAt(row: Int, col: Int): Any = {
        rows.mutex.synchronized {
            col match {
                case 0 => rows(row).timestamp
                case 1 => rows(row)
                case 2 => rows(row).kind
                case 3 => rows(row)
            }
        }
    }

    @impl def getToolTipText(col: Int): String = {
        col match {
            case 0 => "<html><b>Timestamp</b> Of Event" + SORT_TOOLTIP
            case 1 => "<html>Originating <b>Node ID8</b> Of Event" + SORT_TOOLTIP
            case 2 => "<html><b>Type</b> Of Event" + SORT_TOOLTIP
            case 3 => "<html>Log Event <b>Message</b>" + SORT_TOOLTIP
        }
    }

    @impl def cellRenderer(col: Int): TableCellRenderer = {
        col match {
            case 0 => new VisorTimeStampRenderer("<b>Event Timestamp</b> &#10159; ")
            case 1 => new VisorLogSourceRenderer()
            case 2 => new VisorLogTypeRenderer()
            case 3 => messageRender
        }
    }

    /**
     * Returns column width.
     *
     * @param col Column index in the model.
     * @return Column width.
     */
    override def columnWidth(col: Int): Int = {
        col match {
            case 0 => 150
            case 1 => 100
            case 2 => 45
            // The message column takes the width left after the other three columns and a 25
            // margin, negated. For example, a `totalWidth` of 1000 gives -(1000 - 150 - 100 - 45 -
            // 25) = -680.
            case 3 => -(
                totalWidth -
                    columnWidth(0) -
                    columnWidth(1) -
                    columnWidth(2) - 25)
        }
    }

    /**
     * Returns column titles.
     */
    @impl override def getColumnName(col: Int): String = {
        col match {
            case 0 => "Timestamp"
            case 1 => "Node, ID8"
            case 2 => "Type"
            case 3 => "Message"
        }
    }

    @impl def unfilteredRowCount: Int = rows.mutex.synchronized { rows.length }

    def getSinceTime: Long = {
        rows.mutex.synchronized {
            // Uses the event at buffer index 0, or the current time when the buffer is empty.
            if (rows.length > 0) rows(0).timestamp else System.currentTimeMillis()
        }
    }

    /**
     * Clear model.
     */
    def clear() {
        rows.mutex.synchronized {
            rows.clear()
        }

        // Fired after the lock is released; listeners then see an empty buffer.
        fireTableDataChanged()
    }

    override protected[this] def updateFilterIndexes() {
        rows.mutex.synchronized {
            super.updateFilterIndexes()
        }
    }

    @impl protected[this] def textToFilter(row: Int) = {
        // The filter matches the same text the message column displays, throttling prefix
        // included.
        messageRender.toString(rows(row))
    }

    /**
     * Clears selection in the log table.
     */
    private[log] def clearSelection() {
        rows.mutex.synchronized {
            sortableTable.clearSelection()
        }
    }

    /**
     * First selected event in the log table.
     */
    private[log] def selectedEvent: Option[VisorEvent] = {
        // Read once into a local so that the null check and the later use see the same table.
        val st = sortableTable

        if (st == null)
            None
        else {
            rows.mutex.synchronized {
                // Returns -1 when nothing is selected; otherwise the view index is mapped to a
                // buffer index through `actualRowAt`.
                val maxSelectionIndex = st.getSelectionModel.getMaxSelectionIndex

                if (maxSelectionIndex == -1)
                    None
                else
                    Option(rows(actualRowAt(maxSelectionIndex)))
            }
        }
    }

    /**
     * Event for specified row.
     *
     * @param row Row in log table.
     * @return Event for specified row.
     */
    private[log] def event(row: Int): Option[VisorEvent] = {
        rows.mutex.synchronized {
            // A row of -1 means no row, so it returns `None` instead of indexing.
            if (row == -1)
                None
            else
                Option(rows(actualRowAt(row)))
        }
    }

    /** Head event ID seen on last update. */
    private[this] var lastHeadId = 0L

    /** Tail event ID seen on last update. */
    private[this] var lastTailId = 0L

    /**
     * Updates log table model with current events.
     */
    def onEventsChange() {
        // The work is skipped until both the table and its listener exist.
        eventQueue(() => {
            val tbl = sortableTable
            val lsnr = dynamicListener

            if (tbl != null && lsnr != null) {
                val evts = cindy.events

                rows.mutex.synchronized {
                    // The lock order is buffer first, then events; other code taking both locks
                    // must keep this order.
                    evts.mutex.synchronized {
                        val selMdl = tbl.getSelectionModel

                        val empty = evts.isEmpty

                        // Check head and tail for events collection changes.
                        val tailId = if (empty) Long.MinValue else evts.tail.id
                        // `Long.MinValue` marks an empty collection. Because the `last*` ids start
                        // at 0, a first update finding no events still counts as a change.
                        val headId = if (empty) Long.MinValue else evts.head.id

                        var changed = false

                        // Every `updating()` call is paired with `updated(changed)` in the
                        // `finally` block, even if the refresh throws.
                        lsnr.updating()

                        try {
                            val maxSelectionIndex = selMdl.getMaxSelectionIndex

                            // Save last selected event ID.
                            val selEvtId = if (maxSelectionIndex == -1)
                                -1L
                            else
                                // The selected event's id is captured before the buffer is
                                // refilled, because refilling shifts row positions.
                                rows(actualRowAt(maxSelectionIndex)).id

                            // Whether events collection was changed.
                            if (tailId != lastTailId || headId != lastHeadId || evts.size() != rows.size) {
                                changed = true

                                lastTailId = tailId
                                lastHeadId = headId

                                // When `evtFilter` is null, every event is copied unfiltered.
                                val filteredEvts = if (evtFilter == null) evts else evts.filter(evtFilter)

                                filteredEvts.copyTo(rows)

                                updateFilterIndexes()
                            }

                            // Process selection (if any selected before and exist now).
                            fireTableDataChanged()

                            if (selEvtId != -1) {
                                // The flag marks the clear and re-add as one adjusting sequence
                                // for selection listeners.
                                selMdl.setValueIsAdjusting(true)

                                try {
                                    selMdl.clearSelection()

                                    // The previous selection is found again by event id; if that
                                    // event is no longer buffered, the selection stays cleared.
                                    val indexOf = rows.indexOf(_.id == selEvtId)

                                    if (indexOf != -1) {
                                        // The buffer index is converted to the visual row, since
                                        // sorting can reorder the view.
                                        val vi = tbl.getModel.asInstanceOf[SortableTableModel].getVisualRowAt(indexOf)

                                        selMdl.addSelectionInterval(vi, vi)
                                    }
                                }
                                finally {
                                    selMdl.setValueIsAdjusting(false)
                                }
                            }
                        }
                        finally {
                            lsnr.updated(changed)
                        }
                    }
                }
            }
        })
    }

    @impl def removeListeners() {
        cindy.unregister(this)
    }

    private[log] def eventIds: Seq[Long] = {
        rows.mutex.synchronized {
            // Returns a fresh array filled under the lock, so callers get a snapshot that is
            // independent of later refills.
            val ids = new Array[Long](rows.size())

            for (i <- 0 until rows.size())
                ids(i) = rows(i).id

            ids
        }
    }

    // Registration runs last in the constructor, after every field is initialized;
    // `removeListeners` undoes it.
    cindy.register(this, VisorUpdateSource.EVENTS, _ => onEventsChange())
}
