/*
 * Swing table model that mirrors the event list held by VisorGuiModel.cindy into a circular buffer
 * of at most 5000 VisorEvent rows, optionally narrowed by evtFilter. The constructor subscribes to
 * EVENTS updates, and each notification runs onEventsChange, which recopies the events only when
 * the head id, tail id or size has changed, then refreshes the table while keeping the selection.
 * Row reads, filter index rebuilds and selection lookups all lock rows.mutex, and onEventsChange
 * takes rows.mutex before the event list's mutex. The companion object holds the comparators for
 * the node, type and message columns, and cleanup must be called to end the subscription.
 */
package org.renvano.visor.gui.log

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common.renderers._
import org.renvano.visor.gui.common.table.VisorFilterableTableModel
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.model.data.VisorEventKind._
import org.renvano.visor.gui.model.data.{VisorEvent, VisorUpdateSource}
import org.renvano.visor.utils._

import java.util.Comparator
import javax.swing.table.TableCellRenderer

import org.jetbrains.annotations.Nullable

/**
 * GUI log table model.
 *
 * @param evtFilter Events GUI filter.
 * @param totalWidth Total width for Message column width calculation.
 */
class VisorLogTableModel(
    @Nullable evtFilter: VisorEvent => Boolean,
    totalWidth: Int
)
    extends VisorFilterableTableModel {
    // Rows buffer.
    private[this] val rows = VisorCircularBuffer[VisorEvent](5000)

    /** Log message renderer. */
    private[log] val messageRender = new VisorLogMessageCellRenderer(
        d => (if (d.throttled) "Throttling: " else "") + d.message,
        d => d.tip,
        row => (subStringIndex(row)(0), filterLen)
    )

    // Initialize.
    {
        // Subscribes at construction and ignores the callback argument; it stays in force until
        // cleanup unregisters this model.
        VisorGuiModel.cindy.register(this, VisorUpdateSource.EVENTS, _ => onEventsChange())
    }

    /**
     * The base count is read under the buffer lock so it cannot change while onEventsChange is
     * refilling the rows.
     */
    override def getRowCount(): Int = rows.mutex.synchronized { super.getRowCount() }

    /**
     * The column methods below match only on 0 to 3, so any other index throws a MatchError.
     */
    @impl def getColumnCount(): Int = 4

    @impl def unfilteredValueAt(row: Int, col: Int): Any = {
        // The row is a buffer index, not a view index; callers holding a view index first
        // translate it with actualRowAt.
        val evt = rows.mutex.synchronized { rows(row) }

        col match {
            case 0 => evt.timestamp

            // Columns 1 and 3 return the whole event so their renderers and comparators can read
            // several of its fields.
            case 1 => evt

            case 2 => evt.kind

            case 3 => evt
        }
    }

    @impl def getToolTipText(col: Int): String =
        col match {
            case 0 => "<html><b>Timestamp</b> Of Event" + SORT_TOOLTIP

            case 1 => "<html>Originating <b>Node ID8</b> Of Event" + SORT_TOOLTIP

            case 2 => "<html><b>Type</b> Of Event" + SORT_TOOLTIP

            case 3 => "<html>Log Event <b>Message</b>" + SORT_TOOLTIP
        }

    @impl def cellRenderer(col: Int): TableCellRenderer =
        col match {
            case 0 => new VisorTimeStampCellRenderer("<b>Event Timestamp</b> &#10159; ")

            case 1 => new VisorLogSourceCellRenderer

            case 2 => new VisorLogTypeCellRenderer

            case 3 => messageRender
        }

    override def columnWidth(col: Int): Int =
        col match {
            case 0 => 150

            case 1 => 100

            case 2 => 45

            // The message column takes the width left over after the three fixed columns and a 25
            // pixel margin, returned negated; for totalWidth 1000 this gives -(1000 - 150 - 100 -
            // 45 - 25) = -680.
            case 3 => -(totalWidth - columnWidth(0) - columnWidth(1) - columnWidth(2) - 25)
        }

    @impl override def getColumnName(col: Int): String =
        col match {
            case 0 => "Timestamp"

            case 1 => "Node, ID8"

            case 2 => "Type"

            case 3 => "Message"
        }

    override def columnComparator(col: Int): Option[Comparator[_]] =
        col match {
            case 1 => VisorLogTableModel.NODE_ID_COMPARATOR

            case 2 => VisorLogTableModel.EVT_KIND_COMPARATOR

            case 3 => VisorLogTableModel.MSG_COMPARATOR

            // The timestamp column gets no custom comparator.
            case _ => None
        }

    @impl def unfilteredRowCount: Int = rows.mutex.synchronized { rows.length }

    /**
      * Gets time since first message.
      */
    def getSinceTime = rows.mutex.synchronized { if (rows.length > 0) rows(0).timestamp else System.currentTimeMillis }

    /**
     * Clears log table model.
     */
    def clear() {
        rows.mutex.synchronized {
            rows.clear()
        }

        // Listeners are notified after the lock is released.
        notifyTableDataChanged()
    }

    /**
     * Update filter indexes.
     */
    override protected[this] def updateFilterIndexes() {
        rows.mutex.synchronized {
            super.updateFilterIndexes()
        }
    }

    /**
     * Prepare text to be filtered.
     *
     * @param row Row in model to take values from.
     * @return text from given row to be filtered.
     */
    @impl protected[this] def textToFilter(row: Int): String = messageRender.toString(rows(row))

    /**
     * Both ids start at 0, so the first update always copies, even for an empty list, because its
     * sentinel Long.MinValue differs from 0.
     */
    private[this] var lastHeadId = 0L

    private[this] var lastTailId = 0L

    /**
     * Cleanup model resources.
     */
    def cleanup() {
        VisorGuiModel.cindy.unregister(this)
    }

    /**
     * Clear selection in table.
     */
    private[log] def clearSelection() {
        rows.mutex.synchronized {
            sortableTable.clearSelection()
        }
    }

    /**
     * Get selected event or `None` if no row selected.
     *
     * @return `Option` with selected event.
     */
    private[log] def selectedEvent: Option[VisorEvent] = {
        // The table may not be attached yet, so it is read once and checked for null.
        val st = sortableTable

        if (st != null) {
            rows.mutex.synchronized {
                val maxSelectionIndex = st.getSelectionModel.getMaxSelectionIndex

                // The highest selected view index is mapped back to a buffer index before the
                // event is read.
                if (maxSelectionIndex == -1) None else Option(rows(actualRowAt(maxSelectionIndex)))
            }
        }
        else
            None
    }

    /**
     * Get event for selected row.
     *
     * @return `Option` with event for selected row or `None` if row has't been selected.
     */
    private[log] def event(row: Int): Option[VisorEvent] = {
        rows.mutex.synchronized {
            // A row of -1 means nothing is selected.
            if (row == -1) None else Option(rows(actualRowAt(row)))
        }
    }

    /**
     * @param actualRow Actual row in model.
     * @return Selection key associated with given row.
     */
    override def selectionKeyAt(actualRow: Int): Long = rows(actualRow).id

    import collection.JavaConversions._

    /**
     * Closure to update panel.
     */
    def onEventsChange() {
        // Nothing happens while no table is attached, so events that arrive earlier show up only
        // on a later notification.
        eventQueue {
            if (sortableTable != null) {
                val evts = VisorGuiModel.cindy.events

                // Locks are always taken in this order: the row buffer first, then the event list.
                rows.mutex.synchronized {
                    evts.mutex.synchronized {
                        val empty = evts.isEmpty
                        // Long.MinValue marks an empty list, so that both ids differ from those of
                        // any real event.
                        val tailId = if (empty) Long.MinValue else evts.tail.id
                        val headId = if (empty) Long.MinValue else evts.head.id

                        compoundUpdate {
                            preserveSelection {
                                // A copy happens when either end of the list or its size has
                                // changed. When evtFilter drops events, rows holds fewer entries
                                // than evts, so this test passes on every notification.
                                if (tailId != lastTailId || headId != lastHeadId || evts.size != rows.size) {
                                    lastTailId = tailId
                                    lastHeadId = headId

                                    val filteredEvts = if (evtFilter == null) evts else evts.filter(evtFilter)

                                    // all changes in head or differ in size or tail is different
                                    filteredEvts.copyTo(rows)
                                }

                                // The table is notified even when nothing was copied.
                                notifyTableDataChanged()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Section on the ids for GUI unit tests.
     *             Note that these methods have `private[log]` package so they are
     *             not intended to be used from outside this package - these are
     *             for GUI unit testing only.
     */

    /**
     * Gets event IDs for testing purposes only.
     */
    private[log] def eventIds: Seq[Long] = {
        // The snapshot is taken under the lock and keeps buffer order, not the sorted or filtered
        // view order.
        rows.mutex.synchronized {
            val ids = new Array[Long](rows.size)

            for (i <- 0 until rows.size)
                ids(i) = rows(i).id

            ids
        }
    }

    /**
     * Gets event at given row for testing purposes only.
     */
    private[log] def eventAt(row: Int) = rows(actualRowAt(row))
}

/**
 * Companion object.
 */
object VisorLogTableModel {
    /**
     * Comparator type for node ID8.
     *
     * `Visor` is always sorted before other nodes. If both nodes are
     * `Visor` nodes they are sorted equally.
     */
    final val NODE_ID_COMPARATOR = Some(new Comparator[VisorEvent] {
        // Specially handles Visor node addresses.
        override def compare(a: VisorEvent, b: VisorEvent): Int = {
            // An event with no source is treated as a Visor node, the same as a node that cindy
            // reports as Visor.
            def convert(evt: VisorEvent): String =
                if (evt == null)
                    null
                else if (evt.source == null)
                    "Visor"
                else {
                    val nid = evt.nodeId

                    if (VisorGuiModel.cindy.isVisorNode(nid)) "Visor" else nid.toString
                }

            val src = convert(a)
            val dest = convert(b)

            // Visor comes first, then nulls, then node IDs by string order. The Visor checks come
            // first, so Visor against null gives -1.
            if (src == "Visor" && dest == "Visor")
                0
            else if (src == "Visor")
                -1
            else if (dest == "Visor")
                1
            else if (src == null && dest == null)
                0
            else if (src == null)
                -1
            else if (dest == null)
                1
            else
                src.compareTo(dest)
        }
    })

    /**
     * Comparator type for event kinds.
     */
    final val EVT_KIND_COMPARATOR = Some(new Comparator[VisorEventKind] {
        override def compare(a: VisorEventKind, b: VisorEventKind): Int = {
            // Kinds are compared by their toString text, so they sort alphabetically by name.
            def convert(evtKind: VisorEventKind): String =
                if (evtKind == null) null else evtKind.toString

            val src = convert(a)
            val dest = convert(b)

            // A null kind sorts before any non-null kind, and two nulls are equal.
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

    /**
     * Comparator type for event messages.
     */
    final val MSG_COMPARATOR = Some(new Comparator[VisorEvent] {
        override def compare(a: VisorEvent, b: VisorEvent): Int = {
            // A null event is treated like a null message.
            val src = if (a == null) null else a.message
            val dest = if (b == null) null else b.message

            if (src == null && dest == null)
                0
            else if (src == null)
                -1
            else if (dest == null)
                1
            else
                // Messages are compared with String.compareTo, so the order is case-sensitive and
                // nulls come first.
                src.compareTo(dest)
        }
    })
}
