/*
 * Swing table model for a thread-dump view. It holds VisorThreadInfo records, can hide idle
 * thread-pool workers, and gives the filterable table base the values, headers, tooltips, widths,
 * comparators and renderers for nine columns. New data arrives through updateModel, which replaces
 * the name-sorted dump and the deadlock IDs inside VisorGuiUtils.eventQueue, rebuilds the visible
 * rows and notifies the table while preserving selection. setShowIdlePoolThreads runs the same
 * rebuild on the stored dump. Row arguments are indexes into the visible rows; only stackTraceAt
 * converts a view row first.
 */
package org.renvano.visor.gui.tabs.threaddump

import org.renvano.visor.gui.model.VisorGuiModel
import javax.swing.table.TableCellRenderer
import java.util.Comparator
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.model.data.VisorThreadInfo
import org.renvano.visor.gui.common.table.VisorFilterableTableModel
import org.renvano.visor.gui.common.renderers.{VisorTimeRangeCellRenderer, VisorTextCellRenderer}
import org.renvano.visor.gui.VisorGuiUtils
import org.jetbrains.annotations.Nullable
import org.renvano.visor.gui.images.VisorImages

object VisorThreadsTableModel {
    /** Thread name comparator. */
    private final val THREAD_NAME_COMPARATOR = Some(new Comparator[VisorThreadInfo]() {
        // Null infos or null names sort before any named thread, so a null name against "main"
        // gives -1. Otherwise plain case-sensitive string order applies, so "Zed" sorts before
        // "alpha".
        override def compare(a: VisorThreadInfo, b: VisorThreadInfo): Int = {
            val src = if (a == null) null else a.name
            val dest = if (b == null) null else b.name
            if (src == null && dest == null) 0
            else if (src == null) -1
            else if (dest == null) 1
            else src compareTo dest
        }
    })

    /** Thread state comparator. */
    private final val THREAD_STATE_COMPARATOR = Some(new Comparator[Thread.State]() {
        // States are ordered by their enum names as text, not by ordinal: BLOCKED, NEW, RUNNABLE,
        // TERMINATED, TIMED_WAITING, WAITING, with null first.
        override def compare(a: Thread.State, b: Thread.State): Int = {
            val src = if (a == null) null else a.toString
            val dest = if (b == null) null else b.toString
            if (src == null && dest == null) 0
            else if (src == null) -1
            else if (dest == null) 1
            else src compareTo dest
        }
    })

    /** Thread lock name comparator. */
    private final val THREAD_LOCK_NAME_COMPARATOR = Some(new Comparator[VisorThreadInfo]() {
        override def compare(a: VisorThreadInfo, b: VisorThreadInfo): Int = {
            val src = if (a == null) null else a.lockName
            val dest = if (b == null) null else b.lockName

            if (src == null && dest == null)
                0
            else if (src == null)
                -1
            else if (dest == null)
                1
            else {
                // Only the text after the last dot is compared, matching the short name that the
                // lock column shows. For "java.lang.Object@1a2b" that is "Object@1a2b". A name
                // without a dot gives lastIndexOf -1, so substring(0) keeps the whole string.
                val l = src.substring(src.lastIndexOf('.') + 1)
                val r = dest.substring(dest.lastIndexOf('.') + 1)

                l compareTo r
            }
        }
    })
}

/**
 * Threads table model.
 */
class VisorThreadsTableModel extends VisorFilterableTableModel {
    /** Thread dumps. */
    @volatile private[this] var threadDumps: Seq[VisorThreadInfo] = Seq.empty

    /** Thread dumps with applied filters. */
    private[this] var rows: Seq[VisorThreadInfo] = Seq.empty

    /** IDs of deadlocked threads. */
    @Nullable @volatile private[threaddump] var deadlockedIds: Array[Long] = null

    /** Whether to show or hide idle threads in Thread Pools. */
    private[this] var showIdlePoolThreads: Boolean = _

    /**
     * @param row Row in model.
     * @param col Column in model.
     * @return Value for cell.
     */
    @impl def unfilteredValueAt(row: Int, col: Int): Any = {
        // rows is the list left after idle-pool filtering, and row indexes into it.
        val ti = rows(row)

        // Columns 0 and 3 return the whole info object, because their renderers and comparators
        // read name and lockName from it. Any index outside 0 to 8 throws a MatchError.
        col match {
            case 0 => ti
            case 1 => ti.id
            case 2 => ti.state
            case 3 => ti
            case 4 => ti.lockOwnerName
            case 5 => ti.waitedCount
            case 6 => ti.waitedTime
            case 7 => ti.blockedCount
            case 8 => ti.blockedTime
        }
    }

    /**
     * @return Number of records in table model.
     */
    @impl def unfilteredRowCount: Int = {
        rows.size
    }

    /**
     * @param row Row index.
     * @return Text to filter.
     */
    @impl protected def textToFilter(row: Int): String = {
        rows(row).name
    }

    /**
     * @param row Row index.
     * @return Array of indexes.
     */
    override protected def filterRow(row: Int): Array[Int] = {
        // Positions from the base filter win if any of them is not -1. Otherwise the lowercased
        // toString, which includes the stack text, is searched for filterString. A match found
        // only there gives Array(-2), and no match gives Array(-1).
        super.filterRow(row) match {
            case selected if selected.exists(_ != -1) =>
                selected
            case _ if rows(row).toString.toLowerCase.indexOf(filterString) != -1 =>
                Array(-2)
            case _ =>
                Array(-1)
        }
    }

    /**
     * @param col Column index.
     * @return Tool tip for header.
     */
    @impl def getToolTipText(col: Int): String = {
        col match {
            case 0 => "<html><b>Thread Name</b>" + SORT_TOOLTIP
            case 1 => "<html><b>Thread ID</b>" + SORT_TOOLTIP
            case 2 => "<html><b>Thread State</b>" + SORT_TOOLTIP
            case 3 => "<html><b>Lock Name</b>" + SORT_TOOLTIP
            case 4 => "<html><b>Lock Owner Name</b>" + SORT_TOOLTIP
            case 5 => "<html><b>Number Of Times That Thread Waited For Notification</b>" + SORT_TOOLTIP
            case 6 =>
                "<html><b>Accumulated Elapsed Time That The Thread Has Waited For Notification</b><br>" +
                    "JMX property <b>ThreadContentionMonitoring</b> Should Be Enabled On Node VM" +
                    SORT_TOOLTIP
            case 7 => "<html><b>Number Of Times That Thread Blocked To Enter Or Reenter A Monitor</b>" + SORT_TOOLTIP
            case 8 =>
                "<html><b>Accumulated Elapsed Time That The Thread Has Blocked To Enter Or Reenter A Monitor</b><br>" +
                    "JMX property <b>ThreadContentionMonitoring</b> Should Be Enabled On Node VM" +
                    SORT_TOOLTIP
        }
    }

    /**
     * @param col Column index.
     * @return Column width.
     */
    override def columnWidth(col: Int): Int = {
        col match {
            // The name column takes whatever width is left after the fixed widths of columns 1 to
            // 8.
            case 0 => remainingColumnWidth(0)
            case 1 => 60
            case 2 => 105
            case 3 => 200
            case 4 => 110
            case 5 => 75
            case 6 => 90
            case 7 => 75
            case 8 => 90
        }
    }

    /**
     * @param col Column index.
     * @return Comparator for column or `None` if column uses default sorting.
     */
    override def columnComparator(col: Int): Option[Comparator[_]] = col match {
        // Columns that are not listed here (ID, counts and times) return None and so use default
        // sorting.
        case 0 => VisorThreadsTableModel.THREAD_NAME_COMPARATOR
        case 2 => VisorThreadsTableModel.THREAD_STATE_COMPARATOR
        case 3 => VisorThreadsTableModel.THREAD_LOCK_NAME_COMPARATOR
        case _ => None
    }

    /**
     * @param col Column index.
     * @return Column name.
     */
    override def getColumnName(col: Int): String = {
        col match {
            case 0 => "Name"
            case 1 => "ID"
            case 2 => "State"
            case 3 => "Lock"
            case 4 => "Lock Owner"
            case 5 => "Waits"
            case 6 => "Wait Time"
            case 7 => "Blocks"
            case 8 => "Block Time"
        }
    }

    /** @inheritdoc */
    @impl def cellRenderer(col: Int): TableCellRenderer = {
        col match {
            // Thread name.
            case 0 =>
                // The highlight starts at the first entry of subStringIndex for that row and spans
                // filterLen characters.
                val rowRange = (row: Int) => (subStringIndex(row)(0), filterLen)

                // A warning icon appears only when deadlock IDs were supplied and contain this
                // thread's id. Otherwise there is no icon.
                val deadlockIcon = (d: AnyRef) =>
                    if (deadlockedIds == null)
                        null
                    else if (deadlockedIds.contains(d.asInstanceOf[VisorThreadInfo].id))
                        VisorImages.icon16("sign_warning")
                    else
                        null

                val nameOfThread = (d: AnyRef) => d.asInstanceOf[VisorThreadInfo].name

                val nameOfThreadCopy = (d: AnyRef) => d.asInstanceOf[VisorThreadInfo].name

                new VisorTextCellRenderer(align = 2, html = false, highlightFn = rowRange, iconFn = deadlockIcon,
                    textFn = nameOfThread, toolTipFn = nameOfThreadCopy)

            // Lock.
            case 3 =>
                // The tooltip shows the full lock name while the cell shows the short name after
                // the last dot. A thread with no lock shows "n/a" in both.
                val lockName = (d: AnyRef) => {
                    val s = d.asInstanceOf[VisorThreadInfo].lockName

                    if (s == null) "n/a" else s
                }

                val lockShortName = (d: AnyRef) => {
                    val s = d.asInstanceOf[VisorThreadInfo].lockName

                    if (s == null)
                        "n/a"
                    else
                        s.substring(s.lastIndexOf('.') + 1)
                }

                new VisorTextCellRenderer(align = 2, html = false, toolTipFn = lockName, textFn = lockShortName)

            // Wait time.
            case 6 =>
                new VisorTimeRangeCellRenderer()

            // Block time.
            case 8 =>
                new VisorTimeRangeCellRenderer()

            case _ =>
                new VisorTextCellRenderer(html = false)
        }
    }

    /**
     * This must agree with the nine cases (0 to 8) matched by every per-column method above.
     */
    @impl def getColumnCount(): Int = 9

    /**
     * Unregister model as cindy listener.
     */
    @impl def removeListeners() {
        // Remove model from cindy listeners.
        VisorGuiModel.cindy.unregister(this)
    }

    /**
     * @param row Selected row.
     * @return Key to preserve selection.
     */
    override def selectionKeyAt(row: Int): Any = rows(row).id

    /**
     * Update threads model.
     *
     * @param infos Thread dump info collections to show in table.
     * @param ids IDs of deadlocked threads, may be `null`.
     */
    def updateModel(infos: Array[VisorThreadInfo], @Nullable ids: Array[Long]) {
        // While no sortable table is attached, the update is dropped entirely and the old data
        // stays.
        if (sortableTable != null) {
            VisorGuiUtils.eventQueue {
                compoundUpdate {
                    preserveSelection {
                        // Sorting by name here gives the unsorted table a stable name order before
                        // any column comparator is applied.
                        threadDumps = infos.sortBy(_.name)

                        deadlockedIds = ids

                        // Rows must be rebuilt before the notification, or the table would read
                        // counts and values from the old list.
                        refreshModel()

                        notifyTableDataChanged()
                    }
                }
            }
        }
    }

    /**
     * Build table model.
     */
    private[this] def refreshModel() {
        // When idle threads are hidden, a WAITING thread parked in ThreadPoolExecutor.getTask is
        // left out. The full dump stays in threadDumps, so toggling back restores it without a new
        // update.
        rows = if (showIdlePoolThreads) threadDumps else threadDumps.filter(info => !isIdlePoolThread(info))
    }

    /**
     * @param row Row to get data for.
     * @return Stack trace of given row.
     */
    def stackTraceAt(row: Int): String = {
        // The view row may differ from the model row once the table is sorted, so it is mapped
        // through actualRowAt before indexing rows.
        rows(actualRowAt(row)).toString
    }

    /**
     * @return Thread dumps.
     */
    def data: Seq[VisorThreadInfo] = {
        // Returns only the visible rows, so idle pool threads are absent here while they are
        // hidden.
        rows
    }

    /**
     * @param t Thread info to test.
     * @return `True` if this is idle pool thread.
     */
    private[this] def isIdlePoolThread(t: VisorThreadInfo): Boolean = {
        // Only WAITING or TIMED_WAITING threads can count as idle, so a RUNNABLE thread inside
        // getTask is kept.
        if (t.state != Thread.State.WAITING && t.state != Thread.State.TIMED_WAITING)
            return false

        // A thread counts as idle if any frame is getTask in the java.util.concurrent or
        // scala.actors ThreadPoolExecutor. The frame's position in the stack does not matter.
        t.stackTrace.exists(s =>
            (s.getClassName == "java.util.concurrent.ThreadPoolExecutor" ||
                s.getClassName == "scala.actors.threadpool.ThreadPoolExecutor") &&
                s.getMethodName == "getTask")
    }

    /**
     * Toggle show idle pool threads flag.
     */
    def setShowIdlePoolThreads(f: Boolean) {
        // Selection is captured before the rows change and restored only after the table has been
        // notified, so it is reapplied against the new row set.
        val sel = rememberSelection()

        showIdlePoolThreads = f

        refreshModel()

        notifyTableDataChanged()

        restoreSelection(sel)
    }
}
