package org.renvano.visor.gui.log

import org.apache.ignite.internal.util.scala.impl
import org.renvano.visor.common._
import org.renvano.visor.gui.common.renderers._
import org.renvano.visor.gui.common.table.VisorFilterableTableModel
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.model.data.{VisorEvent, VisorEventKind}
import VisorEventKind._
import org.renvano.visor.gui.VisorGuiUtils

import java.util.Comparator
import javax.swing.table.TableCellRenderer
import org.jetbrains.annotations.Nullable

/**
 * Event log table model.
 *
 * @param evtFilter Optional predicate to filter log events before displaying.
 */
class VisorLogTableModel(@Nullable evtFilter: VisorEvent => Boolean)
    extends VisorFilterableTableModel {
    // Table rows.
    private[this] var rows = Seq.empty[VisorEvent]

    // Event kinds to show.
    private[this] var showedKinds = Seq(INF, WRN, ERR)

    // Default filter that accepts all events.
    private[this] def dfltFilter(evt: VisorEvent): Boolean = true

    // Filter by kind.
    private[this] def kindFilter(evt: VisorEvent): Boolean = {
        showedKinds.contains(evt.kind)
    }

    @volatile private[this] var infoCnt, warnCnt, errCnt = 0

    /**
     * Information messages count.
     */
    def informationCount = infoCnt

    /**
     * Warning messages count.
     */
    def warningCount = warnCnt

    /**
     * Error messages count.
     */
    def errorCount = errCnt

    private def rowActive(row: Int): Boolean = {
        val evt = rows(actualRowAt(row))

        evt.isVisor || VisorGuiModel.cindy.nodeIds.contains(evt.nodeId)
    }

    private[log] val msgRender = new VisorLogMessageCellRenderer(
        (d: AnyRef) => {
            val evt = d.asInstanceOf[VisorEvent]

            // Change message for throttling events.
            (if (evt.throttled) "Throttling: " else "") + evt.message
        },
        (d: AnyRef) => d.asInstanceOf[VisorEvent].tip.orNull,
        filterRange(_, 0),
        rowActive
    )

    VisorLogger.addListener(this, onEventsChange)

    @impl def getColumnCount(): Int = 4

    @impl def unfilteredValueAt(row: Int, col: Int): Any = {
        val evt = rows(row)

        col match {
            case 0 => evt.timestampLast.getOrElse(evt.timestamp) // Timestamp.
            case 1 => evt // Node ID8.
            case 2 => evt.kind // Type.
            case 3 => evt // Message.
        }
    }

    @impl def getToolTipTextXml(col: Int) = col match {
        case 0 => <html><b>Timestamp</b> Of Event{SORT_TOOLTIP_HTML}
        </html>
        case 1 => <html>Originating <b>Node ID8</b> Of Event{SORT_TOOLTIP_HTML}
        </html>
        case 2 => <html><b>Type</b> Of Event{SORT_TOOLTIP_HTML}
        </html>
        case 3 => <html>Log Event <b>Message</b>{SORT_TOOLTIP_HTML}
        </html>
    }

    @impl def cellRenderer(col: Int): TableCellRenderer = col match {
        case 0 => new VisorTimeStampCellRenderer(<html><b>Event Timestamp</b> => %s</html>, rowActive = rowActive)
        case 1 => new VisorLogSourceCellRenderer(rowActive)
        case 2 => new VisorLogTypeCellRenderer(rowActive)
        case 3 => msgRender
    }

    override def columnWidth(col: Int): Double = col match {
        case 0 => 12
        case 1 => 8
        case 2 => 4
        case 3 => 76
    }

    @impl override def getColumnName(col: Int) = col match {
        case 0 => "Timestamp"
        case 1 => "Node ID8"
        case 2 => "Type"
        case 3 => "Message"
    }

    override def columnComparator(col: Int): Option[Comparator[_]] = col match {
        case 1 => VisorLogTableModel.EVENT_NODE_ID_COMP
        case 2 => VisorLogTableModel.EVT_KIND_COMP
        case 3 => VisorLogTableModel.MSG_COMP
        case _ => None
    }

    @impl def unfilteredRowCount: Int = rows.size

    /**
     * Gets timestamp of earliest displayed event or time of Visor connection if log is empty.
     *
     * @return Timestamp of earliest event or time of connection.
     */
    def getSinceTime: Long = {
        if (rows.nonEmpty) {
            val minTs = rows map (_.timestamp) min

            minTs
        }
        else
            VisorGuiModel.cindy.lastConnected
    }

    /**
     * Clear log table.
     */
    def clear() {
        rows = Seq.empty

        notifyTableDataChanged()
    }

    @impl protected[this] def textToFilter(row: Int): String =
        msgRender.toString(rows(row))

    def cleanup() {
        VisorLogger.removeListener(this)
    }

    private[log] def event(row: Int): Option[VisorEvent] = {
        if (row >= 0)
            Option(rows(actualRowAt(row)))
        else
            None
    }

    /**
     * @param actualRow Actual row.
     * @return Unique key for row that does not depends on sorting or filtering.
     */
    @impl def selectionKeyAt(actualRow: Int): Long = rows(actualRow).id

    override def mainColumn = 3

    /**
     * Filter log by selected event kinds.
     */
    def filterByKinds(kinds: Seq[VisorEventKind]) {
        showedKinds = kinds

        onEventsChange()
    }

    private[this] val monitor = new Object()

    /**
     * Update table.
     */
    def onEventsChange() {
        VisorGuiUtils.spawn("onEventsChange", {
            monitor.synchronized {
                val evts = VisorLogger.events

                val allKindRows = if (evtFilter == null) evts.filter(dfltFilter) else evts.filter(evtFilter)

                var info = 0
                var warning = 0
                var error = 0

                allKindRows.foreach(evt => {
                    evt.kind match {
                        case INF => info += 1
                        case WRN => warning += 1
                        case ERR => error += 1
                    }
                })

                infoCnt = info
                warnCnt = warning
                errCnt = error

                val newRows = allKindRows.filter(kindFilter)

                VisorGuiUtils.eventQueue(() => {
                    preserveSelection {
                        rows = newRows

                        notifyTableDataChanged()
                    }
                })
            }
        })
    }

    /**
     * Ordered collection of event IDs currently displayed.
     */
    private[log] def eventIds: Seq[Long] = rows.map(_.id)

    def eventAt(row: Int): VisorEvent = rows(actualRowAt(row))
}

object VisorLogTableModel {
    /** Comparator for event log messages by Node ID. */
    final val EVENT_NODE_ID_COMP = Some(new VisorComparator[VisorEvent] {
        def compareNotNulls(a: VisorEvent, b: VisorEvent) = {
            if (a.isVisor && b.isVisor)
                0
            else if (a.isVisor)
                -1
            else if (b.isVisor)
                1
            else
                a.nodeId.compareTo(b.nodeId)
        }
    })

    /** Comparator for event log messages by type. */
    final val EVT_KIND_COMP = Some(new VisorComparator[VisorEventKind] {
        def compareNotNulls(a: VisorEventKind, b: VisorEventKind) =
            a.toString.compareTo(b.toString)
    })

    /** Comparator for event log messages by message. */
    final val MSG_COMP = Some(new VisorComparator[VisorEvent] {
        def compareNotNulls(a: VisorEvent, b: VisorEvent) = {
            val src = a.message
            val dest = b.message

            compareNulls(src, dest) getOrElse src.compareTo(dest)
        }
    })}
