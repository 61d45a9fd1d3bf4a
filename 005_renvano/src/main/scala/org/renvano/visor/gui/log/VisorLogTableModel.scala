/*
 * Serves as the Swing table model for the log view, holding up to 5000 events in a circular buffer
 * and showing them as four columns: timestamp, source node, kind and message. On construction it
 * registers with cindy for EVENTS updates. Each callback runs on the event queue and, when the
 * events differ from the last snapshot, copies the events (filtered if a filter is given) into the
 * buffer, then refreshes the table and restores the selection. Reads, filter rebuilds and reloads
 * all lock rows.mutex. The companion object supplies comparators that order nulls and
 * Visor-originated events before the rest.
 */
package org.renvano.visor.gui.log

import org.renvano.visor.gui._
import org.renvano.visor.gui.common.renderers._
import org.renvano.visor.gui.common.table._
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.model.data.{VisorEvent, VisorEventKind, VisorUpdateSource}
import org.renvano.visor.utils.VisorCircularBuffer
import org.jetbrains.annotations.Nullable
import java.util.Comparator
import javax.swing.table.TableCellRenderer
import org.renvano.grid.util.scala.impl

/**
 * Visor log table model.
 */
class VisorLogTableModel(
    @Nullable evtFilter: VisorEvent => Boolean,
    totalWidth: Int
) extends VisorFilterableTableModel {
    /** Buffer of events. */
    private[this] val rows = VisorCircularBuffer[VisorEvent](5000)

    /** Message renderer. */
    
    private[log] val messageRender = new VisorLogMessageCellRenderer(
        tbldo => {
            (if (tbldo.throttled) "Throttling: " else "") + tbldo.message
        },
        tbldo => {
            tbldo.tip
        },
        (row: Int) => (subStringIndex(row)(0), filterLen)
    )

    /** Id of the head event in the model. */
    private[this] var lastHeadId: Long = _

    /** Id of the tail event in the model. */
    private[this] var lastTailId: Long = _

    /** {@inheritDoc} */
    override def getRowCount() = {
        // Takes the same lock as updateFilterIndexes and onEventsChange, so the count is not read
        // while the buffer is being replaced.
        rows.mutex.synchronized { 
            super.getRowCount()
        }
    } 

    /** {@inheritDoc} */
    @impl def getColumnCount() = 4

    /** {@inheritDoc} */
    @impl def unfilteredValueAt(row: Int, col: Int): Any = {
        // The row here indexes the unfiltered buffer.
        val evt = rows.mutex.synchronized {
            rows(row)
        }

        // Columns 1 and 3 return the whole event, so their renderers and the NODE_ID and MSG
        // comparators receive the event rather than a single field.
        col match {
            case 0 => evt.timestamp
            case 1 => evt
            case 2 => evt.kind
            case 3 => evt
        }
    }

    /** {@inheritDoc} */
    @impl def getToolTipText(col: Int): String = {
        col match {
            case 0 => "<html><b>Timestamp</b> Of Event" + SORT_TOOLTIP
            case 1 => "<html>Originating <b>Node ID8</b> Of Event" + SORT_TOOLTIP
            case 2 => "<html><b>Type</b> Of Event" + SORT_TOOLTIP
            case 3 => "<html>Log Event <b>Message</b>" + SORT_TOOLTIP
        }
    }

    /** {@inheritDoc} */
    @impl def cellRenderer(col: Int): TableCellRenderer = {
        col match {
            case 0 => new VisorTimeStampCellRenderer("<b>Event Timestamp</b> &#10159; ")
            case 1 => new VisorLogSourceCellRenderer()
            case 2 => new VisorLogTypeCellRenderer()
            case 3 => messageRender
        }
    }

    // Table column width.
    override def columnWidth(col: Int) = {
        col match {
            case 0 => 150
            case 1 => 100
            case 2 => 45
            // The message column gets what is left after the other three columns and a 25-pixel
            // margin, returned negated; with totalWidth 1000 this gives -(1000-150-100-45-25) =
            // -680.
            case 3 => -(totalWidth - columnWidth(0) - columnWidth(1) - columnWidth(2) - 25)
        }
    }

    /** {@inheritDoc} */
    @impl override def getColumnName(col: Int): String = {
        col match {
            case 0 => "Timestamp"
            case 1 => "Node, ID8"
            case 2 => "Type"
            case 3 => "Message"
        }
    }

    /** {@inheritDoc} */
    override def columnComparator(col: Int): Option[Comparator[_]] = {
        col match {
            case 1 => VisorLogTableModel.NODE_ID_COMPARATOR
            case 2 => VisorLogTableModel.EVT_KIND_COMPARATOR
            case 3 => VisorLogTableModel.MSG_COMPARATOR
            // The timestamp column has no custom comparator.
            case _ => None
        }
    }

    /** {@inheritDoc} */
    @impl def unfilteredRowCount = {
        rows.mutex.synchronized { 
            rows.length
        }
    } 

    // Guess since time.
    def getSinceTime =
        rows.mutex.synchronized {
            // Uses the first buffered event's timestamp, falling back to the current time when the
            // buffer is empty.
            if (rows.length > 0) rows(0).timestamp else System.currentTimeMillis
        }

    /**
     * Clears table model.
     */
    def clear() {
        rows.mutex.synchronized { rows.clear() }

        // The table is notified after the lock is released.
        notifyTableDataChanged()
    }

    /**
     * Updates filter indexes under the rows lock.
     */
    override protected[this] def updateFilterIndexes() {
        // The filter indexes refer to buffer positions, so they are rebuilt only while no reload
        // can change the buffer.
        rows.mutex.synchronized { super.updateFilterIndexes() }
    }

    /**
     * Text of given row to apply filter to.
     */
    @impl protected[this] def textToFilter(row: Int): String = messageRender.toString(rows(row))

    /**
     * Clears table selection.
     */
    private[log] def clearSelection() {
        rows.mutex.synchronized { sortableTable.clearSelection() }
    }

    /**
     * Returns currently selected event.
     */
    private[log] def selectedEvent: Option[VisorEvent] = {
        val st = sortableTable

        // The sortable table can still be null before the model is attached to a view.
        if (st == null)
            None
        else {
            rows.mutex.synchronized {
                val maxSelectionIndex = st.getSelectionModel.getMaxSelectionIndex

                if (maxSelectionIndex == -1)
                    None
                else
                    // The selection index is a view row, so actualRowAt maps it back to a buffer
                    // index before the lookup.
                    Option(rows(actualRowAt(maxSelectionIndex)))
            }
        }
    }

    /**
     *
     * @param row Row in table model.
     * @return `Option` for event at given row.
     */
    private[log] def event(row: Int): Option[VisorEvent] = {
        rows.mutex.synchronized {
            // A row of -1 means no row and gives None without touching the buffer.
            if (row == -1) None else Option(rows(actualRowAt(row)))
        }
    }

    /**
     * Selection is keyed by event id rather than position, so rememberSelection and
     * restoreSelection can find the same event after a reload moves it.
     */
    override def selectionKeyAt(row: Int) = rows(row).id

    /** Events change callback. */
    def onEventsChange() {
        // All reload work runs on the Swing event queue, so the table is never changed from
        // cindy's calling thread.
        VisorGuiUtils.eventQueue {
            val tbl = sortableTable
            val lsnr = dynamicListener

            // Does nothing until both the table and its dynamic listener exist.
            if (tbl != null && lsnr != null) {
                val evts = VisorGuiModel.cindy.events

                // The rows lock is always taken before the events lock here, which fixes one lock
                // order for this method.
                rows.mutex.synchronized {
                    evts.mutex.synchronized {
                        val empty = evts.isEmpty
                        // Long.MinValue marks an empty source. Because lastHeadId and lastTailId
                        // start at 0, the first callback with no events still counts as a change
                        // and copies an empty list.
                        val tailId = if (empty) Long.MinValue else evts.tail.id
                        val headId = if (empty) Long.MinValue else evts.head.id

                        var changed = false

                        lsnr.updating()

                        try {
                            // Save selection.
                            val sel = rememberSelection

                            // The buffer is reloaded only if the head id, the tail id or the size
                            // differs from what was last copied. Otherwise the existing rows are
                            // kept.
                            if (tailId != lastTailId || headId != lastHeadId || evts.size != rows.size) {
                                changed = true
                                lastTailId = tailId
                                lastHeadId = headId

                                val filteredEvts = if (evtFilter == null) evts else evts.filter(evtFilter)

                                // Reset.
                                filteredEvts.copyTo(rows)
                            }

                            // Notifies and restores the selection even when nothing was copied, so
                            // the filter and view stay in step with the buffer.
                            notifyTableDataChanged()

                            // Restore selection.
                            restoreSelection(sel)
                        }
                        finally {
                            // Runs even if the copy or the notification throws, so the listener
                            // always leaves its updating state and learns whether data changed.
                            lsnr.updated(changed)
                        }
                    }
                }
            }
        }
    }

    /**
     * Unregisters this model from cindy.
     */
    @impl def removeListeners() {
        // Undoes the register call made when the model is built, so cindy stops calling
        // onEventsChange.
        VisorGuiModel.cindy.unregister(this)
    }

    /**
     * Ids of events in the model.
     */
    private[log] def eventIds: Seq[Long] = {
        rows.mutex.synchronized {
            // Copies the ids into an array under the lock, so the caller gets a snapshot that
            // later reloads cannot change.
            val ids = new Array[Long](rows.size)

            for (i <- 0 until rows.size)
                ids(i) = rows(i).id

            ids
        }
    }

    // Add updater.
    VisorGuiModel.cindy.register(this, VisorUpdateSource.EVENTS, _ => onEventsChange())
}

/**
 * Companion object for table model.
 */
object VisorLogTableModel {
    /** Node ID comparator. */
    final val NODE_ID_COMPARATOR: Some[Comparator[VisorEvent]] = {
        val comp = new Comparator[VisorEvent]() {
            // Converts event to node ID or Visor string.
            private def convert(evt: VisorEvent): String = {
                // A null event converts to null. An event with no source, or from a node that
                // cindy reports as the Visor node, converts to "Visor".
                if (evt == null)
                    null
                else if (evt.source == null)
                    "Visor"
                else {
                    val nid = evt.nodeId

                    if (VisorGuiModel.cindy.isVisorNode(nid))
                        "Visor"
                    else
                        nid.toString()
                }
            }

            def compare(a: VisorEvent, b: VisorEvent): Int = {
                val src = convert(a)
                val dest = convert(b)

                // "Visor" sorts first, then null, then node ID strings in string order; for
                // example, "Visor" against any node ID gives -1.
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
        }

        Some(comp)
    }

    /** Event kind comparator. */
    final val EVT_KIND_COMPARATOR: Some[Comparator[VisorEventKind.VisorEventKind]] = {
        val comp = new Comparator[VisorEventKind.VisorEventKind]() {
            // Converts kind to its string.
            private def convert(kind: VisorEventKind.VisorEventKind): String = {
                if (kind == null)
                    null
                else
                    // Kinds are compared by their string names, not by declaration order.
                    kind.toString
            }

            def compare(a: VisorEventKind.VisorEventKind, b: VisorEventKind.VisorEventKind): Int = {
                val src = convert(a)
                val dest = convert(b)

                // A null kind sorts before any named kind.
                if (src == null && dest == null)
                    0
                else if (src == null)
                    -1
                else if (dest == null)
                    1
                else
                    src.compareTo(dest)
            }
        }

        Some(comp)
    }

    /** Event message comparator. */
    final val MSG_COMPARATOR: Some[Comparator[VisorEvent]] = {
        val comp = new Comparator[VisorEvent]() {
            def compare(a: VisorEvent, b: VisorEvent): Int = {
                // A null event is treated as a null message, and both sort before any non-null
                // message. Non-null messages use String.compareTo, which is case-sensitive.
                val src = if (a == null) null else a.message
                val dest = if (b == null) null else b.message

                if (src == null && dest == null)
                    0
                else if (src == null)
                    -1
                else if (dest == null)
                    1
                else
                    src.compareTo(dest)
            }
        }

        Some(comp)
    }
}
