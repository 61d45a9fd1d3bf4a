/*
 * Adapts a node's thread dump, an array of ThreadInfo, to a nine-column filterable Swing table
 * with sorting, custom renderers and per-column tooltips. Two arrays hold the data: every thread,
 * and the threads left after dropping idle pool workers. Each row accessor picks between them by
 * showIdlePoolThreads, so toggling that flag only swaps the array and tells the table to refresh.
 * update stores a new dump, refreshes the table and restores the user's selection by thread ID.
 */
package org.renvano.visor.gui.dialogs.threaddump

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils
import org.renvano.visor.gui.common.table.VisorFilterableTableModel
import org.renvano.visor.gui.images.VisorImages
import org.renvano.visor.gui.model.VisorGuiModel

import java.lang.management.ThreadInfo
import java.util.Comparator

import javax.swing.SwingConstants
import javax.swing.table.TableCellRenderer
import org.renvano.visor.gui.common.renderers.{VisorTimeRangeCellRenderer, VisorTextCellRenderer}
import org.jetbrains.annotations.Nullable

/**
 * Model for dynamic table of node threads.
 *
 * @param width Table width.
 */
class VisorThreadsTableModel(private[this] val width: Int) extends VisorFilterableTableModel {
    /** Rows for table model. */
    @volatile private[this] var rows = Array.empty[ThreadInfo]

    /** Rows without idle pool threads. */
    private[this] var nonIdle = rows.filter(info => ! isIdlePoolThread(info))

    /** Deadlocked IDs. */
    @volatile @Nullable private[threaddump] var deadlockedIds: Array[Long] = _

    /** Whether show idle pool threads or not. */
    private[this] var showIdlePoolThreads = false

    /**
     * @param row Row index.
     * @param col Column index.
     * @return Value for given column and row.
     */
    @impl def unfilteredValueAt(row: Int, col: Int): Any = {
        // Row indices here are model indices into whichever array the idle-thread flag selects.
        val rs = if (showIdlePoolThreads) rows else nonIdle

        val ti = rs(row)

        // Columns 0 and 3 both return the whole ThreadInfo, so their renderers and comparators can
        // read the thread name and the lock name from the same object.
        col match {
            case 0 => ti
            case 1 => ti.getThreadId
            case 2 => ti.getThreadState
            case 3 => ti
            case 4 => ti.getLockOwnerName
            case 5 => ti.getWaitedCount
            case 6 => ti.getWaitedTime
            case 7 => ti.getBlockedCount
            case 8 => ti.getBlockedTime
        }
    }

    /**
     * Counts only non-idle threads unless idle pool threads are shown.
     */
    @impl def unfilteredRowCount: Int = {
        if (showIdlePoolThreads) rows.length else nonIdle.length
    }

    @impl protected def textToFilter(row: Int): String = {
        if (showIdlePoolThreads) rows(row).getThreadName else nonIdle(row).getThreadName
    }

    /**
     * If the base filter finds no match (every entry is -1), the row is still kept when
     * ThreadInfo's text contains filterString. That case is marked by a single -2 rather than -1.
     */
    override protected def filterRow(row: Int): Array[Int] = {
        val rs = if (showIdlePoolThreads) rows else nonIdle

        val ss = super.filterRow(row)

        val matched = ss.exists(_ != -1)

        if (!matched) {
            // ThreadInfo.toString includes the thread's state and stack frames, so this fallback
            // matches on more than the name.
            if (rs(row).toString.toLowerCase.indexOf(filterString) != -1) {
                return Array(-2)
            }
            else {
                return Array(-1)
            }
        }
        else {
            return ss
        }
    }

    /**
     * @param col Column index in model.
     * @return Tool tip for this column.
     */
    @impl def getToolTipText(col: Int): String = col match {
        case 0 => "<html><b>Thread Name</b>" + SORT_TOOLTIP
        case 1 => "<html><b>Thread ID</b>" + SORT_TOOLTIP
        case 2 => "<html><b>Thread State</b>" + SORT_TOOLTIP
        case 3 => "<html><b>Lock Name</b>" + SORT_TOOLTIP
        case 4 => "<html><b>Lock Owner Name</b>" + SORT_TOOLTIP
        case 5 => "<html><b>Number Of Times That Thread Waited For Notification</b>" + SORT_TOOLTIP
        case 6 => "<html><b>Accumulated Elapsed Time That The Thread Has Waited For Notification</b>" +
            "<br>JMX property <b>ThreadContentionMonitoring</b> Should Be Enabled On Node VM" + SORT_TOOLTIP
        case 7 => "<html><b>Number Of Times That Thread Blocked To Enter Or Reenter A Monitor</b>" + SORT_TOOLTIP
        case 8 => "<html><b>Accumulated Elapsed Time That The Thread Has Blocked To Enter Or Reenter A Monitor</b>" +
            "<br>JMX property <b>ThreadContentionMonitoring</b> Should Be Enabled On Node VM" + SORT_TOOLTIP
    }

    /**
     * @param col Column index.
     * @return Column width in pixels or negative value for default width.
     */
    override def columnWidth(col: Int): Int = col match {
        // Name column takes the width left by the other columns.
        case 0 => -(width - (1 to 8).foldLeft(0)((i, j) => i + columnWidth(j)) - 25)
        // Columns 1 to 8 sum to 805 pixels, so for a width of 1000 the name column gets -(1000 -
        // 805 - 25) = -170.
        case 1 => 60
        case 2 => 105
        case 3 => 200
        case 4 => 110
        case 5 => 75
        case 6 => 90
        case 7 => 75
        case 8 => 90
    }

    /**
     * @param col Column index.
     * @return Optional column comparator.
     */
    override def columnComparator(col: Int): Option[Comparator[_]] = {
        // Only the name, state and lock columns get custom comparators; None leaves the others to
        // the default ordering.
        if (col == 0)
           VisorThreadsTableModel.THREAD_NAME_COMPARATOR
        else if (col == 2)
            VisorThreadsTableModel.THREAD_STATE_COMPARATOR
        else if (col == 3)
            VisorThreadsTableModel.THREAD_LOCK_NAME_COMPARATOR
        else
            None
    }

    override def getColumnName(col: Int): String = col match {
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

    @impl def cellRenderer(col: Int): TableCellRenderer = {
        col match {
            // The name cell highlights the filter match at subStringIndex(row)(0) for filterLen
            // characters. It shows a warning icon when the thread's ID is among the deadlocked IDs
            // from the last update.
            case 0 => new VisorTextCellRenderer(SwingConstants.LEFT,
                wrap = false,
                highlights = row => subStringIndex(row)(0) -> filterLen,
                icon = value => {
                    // deadlockedIds is null when update was given no IDs, so no icon is drawn.
                    if (deadlockedIds == null)
                        null
                    else if (deadlockedIds.contains(value.asInstanceOf[ThreadInfo].getThreadId))
                        VisorImages.icon16("sign_warning")
                    else
                        null
                },
                text = value => value.asInstanceOf[ThreadInfo].getThreadName,
                tooltip = value => value.asInstanceOf[ThreadInfo].getThreadName
            )

            // The tooltip shows the full lock name, while the cell shows only the part after the
            // last dot.
            case 3 => new VisorTextCellRenderer(SwingConstants.LEFT,
                wrap = false,
                tooltip = value => {
                    val s = value.asInstanceOf[ThreadInfo].getLockName

                    if (s != null) s else "n/a"
                },
                text = value => {
                    val s = value.asInstanceOf[ThreadInfo].getLockName

                    if (s == null)
                        "n/a"
                    else
                        // For example, "a.b.C@1f" is shown as "C@1f". A name with no dot is shown
                        // whole, because lastIndexOf returns -1.
                        s.substring(s.lastIndexOf('.') + 1)
                }
            )

            case 6 => new VisorTimeRangeCellRenderer()
            case 8 => new VisorTimeRangeCellRenderer()

            case _ => new VisorTextCellRenderer(wrap = false)
        }
    }

    @impl def getColumnCount(): Int = 9

    @impl def removeListeners() {
        // Detaches this model from VisorGuiModel.cindy; call it when the table is discarded.
        VisorGuiModel.cindy.unregister(this)
    }

    /**
     * Updates table model.
     *
     * @param infos Collection of thread info objects.
     * @param ids Deadlocked thread IDs.
     */
    def update(infos: Array[ThreadInfo], @Nullable ids: Array[Long]) {
        // If the table or the dynamic listener is not set yet, the whole update is skipped, and
        // the new infos and ids are not stored.
        val t = sortableTable
        val lsnr = dynamicListener

        if (t != null && lsnr != null) {
            VisorGuiUtils.eventQueue {
                {
                    // Selection is saved as thread IDs, not row indices, because the new dump can
                    // reorder, add or drop threads.
                    val selMdl = t.getSelectionModel

                    // Save selected indices.
                    val curSel = collection.mutable.HashSet.empty[Long]

                    val shown = if (showIdlePoolThreads) rows else nonIdle

                    for (i <- 0 until rows.length)
                        if (selMdl.isSelectedIndex(i))
                            curSel += shown(actualRowAt(i)).getThreadId

                    // updating and updated bracket the data swap; the finally block ensures
                    // updated runs even if the swap or the restore throws.
                    lsnr.updating()

                    try {
                        rows = infos
                        // nonIdle must be rebuilt together with rows, or the two arrays would
                        // describe different dumps.
                        nonIdle = rows.filter(info => ! isIdlePoolThread(info))

                        deadlockedIds = ids

                        // This will call for resorting and updating indices from filtered.
                        notifyTableDataChanged()

                        // Restore selection.
                        if (curSel.nonEmpty) {
                            // Marking the selection as adjusting groups the clear and the re-adds,
                            // so listeners can treat them as one change.
                            selMdl.setValueIsAdjusting(true)

                            try {
                                selMdl.clearSelection()

                                val rs = if (showIdlePoolThreads) rows else nonIdle

                                // View rows are mapped to the new rows as the saving above maps them.
                                for (i <- 0 until getRowCount)
                                    // A thread that disappeared from the new dump simply stays
                                    // unselected.
                                    if (curSel.contains(rs(actualRowAt(i)).getThreadId))
                                        selMdl.addSelectionInterval(i, i)
                            }
                            finally {
                                selMdl.setValueIsAdjusting(false)
                            }
                        }
                    }
                    finally {
                        lsnr.updated(true)
                    }
                }
            }
        }
    }

    /**
     * @param row Row index.
     * @return Stack trace for given row.
     */
    def stackTrace(row: Int): String = {
        // Converts the view row to a model row first, because sorting and filtering reorder the
        // view.
        val rs = if (showIdlePoolThreads) rows else nonIdle

        rs(actualRowAt(row)).toString
    }

    /**
     * @return Data for auto-resize.
     */
    def data: Array[ThreadInfo] = rows

    /**
     * @return Non-included idle threads count.
     */
    def nonIncludedIdleCnt: Int = if (showIdlePoolThreads) 0 else rows.length - nonIdle.length

    /**
     * @param t Thread info.
     * @return `True` if thread is idle pool thread.
     */
    private def isIdlePoolThread(t: ThreadInfo): Boolean = {
        // A thread counts as an idle pool worker when it is WAITING or TIMED_WAITING and has a
        // ThreadPoolExecutor.getTask frame on its stack, from either the java.util.concurrent or
        // the scala.actors pool.
        if (t.getThreadState == Thread.State.WAITING || t.getThreadState == Thread.State.TIMED_WAITING) {
            t.getStackTrace exists { s ⇒
                (s.getClassName == "java.util.concurrent.ThreadPoolExecutor" ||
                    s.getClassName == "scala.actors.threadpool.ThreadPoolExecutor") &&
                    s.getMethodName == "getTask"
            }
        }
        else
            false
    }

    /**
     * Sets `showIdlePoolThreads` flag.
     *
     * @param f If `true` all threads will be shown - otherwise some idle threads will be skipped.
     */
    def setShowIdlePoolThreads(f: Boolean) {
        // The arrays are left unchanged; the refresh makes the table re-read them through the
        // flag.
        showIdlePoolThreads = f

        notifyTableDataChanged()
    }
}

/**
 * Singleton companion object.
 */
object VisorThreadsTableModel {
    /** `Visor threads table` column name comparator. */
    private final val THREAD_NAME_COMPARATOR = Some(new Comparator[ThreadInfo] {
        // A null info or a null thread name sorts before any name; two nulls compare equal.
        override def compare(a: ThreadInfo, b: ThreadInfo): Int = {
            val src: String = if (a == null) null else a.getThreadName
            val dest: String = if (b == null) null else b.getThreadName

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

    /** `Visor threads table` column state comparator. */
    private final val THREAD_STATE_COMPARATOR = Some(new Comparator[Thread.State] {
        // Compares states by their enum names, not by declaration order: BLOCKED, NEW, RUNNABLE,
        // TERMINATED, TIMED_WAITING, WAITING.
        override def compare(a: Thread.State, b: Thread.State): Int = {
            val src = if (a == null) null else a.toString
            val dest = if (b == null) null else b.toString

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

    /** `Visor threads table` column lock name comparator. */
    private final val THREAD_LOCK_NAME_COMPARATOR = Some(new Comparator[ThreadInfo] {
        // Compares only the text after the last dot, matching what the lock column shows. A thread
        // with no lock sorts first.
        override def compare(a: ThreadInfo, b: ThreadInfo): Int = {
            val src: String = if (a == null) null else a.getLockName
            val dest: String = if (b == null) null else b.getLockName

            if (src == null && dest == null)
                0
            else if (src == null)
                -1
            else if (dest == null)
                1
            else {
                val l = src.substring(src.lastIndexOf('.') + 1)
                val r = dest.substring(dest.lastIndexOf('.') + 1)

                l.compareTo(r)
            }
        }
    })
}
