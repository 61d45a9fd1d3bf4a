package org.renvano.visor.gui.tabs.debug

import org.jetbrains.annotations.Nullable

import org.apache.ignite.internal.util.scala.impl
import java.util.Comparator
import org.apache.ignite.internal.visor.debug.VisorThreadInfo
import javax.swing.table.TableCellRenderer
import org.renvano.visor.common.VisorComparator
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common.renderers.{VisorTextCellRenderer, VisorTimeRangeCellRenderer}
import org.renvano.visor.gui.common.table.{VisorFilterRange, VisorFilterableTableModel}
import scala.collection.JavaConversions._
import org.renvano.visor.gui.images.VisorImages.icon16

/**
 * GUI model for threads table.
 */
class VisorThreadsTableModel extends VisorFilterableTableModel {
    import VisorThreadsTableModel._

    /** Thread dumps sorted by thread name. */
    @volatile private[this] var threadDumps = Seq.empty[VisorThreadInfo]

    /** Rows to display. */
    private[this] var rows = Seq.empty[VisorThreadInfo]

    /** Deadlocked thread IDs. */
    @volatile private var deadlockedIds: Option[Array[Long]] = None

    /** Whether idle pool threads are shown. */
    private[this] var showIdlePoolThreads: Boolean = false

    def deadlockedThreadIds(): Option[Array[Long]] = deadlockedIds

    @impl def unfilteredValueAt(row: Int, col: Int): Any = {
        val ti = rows(row)

        col match {
            case 0 => ti // Use VisorThreadInfo as value to have access to detailed information in renderer.
            case 1 => Long.box(ti.getId)
            case 2 => ti.getState
            case 3 => ti // Use VisorThreadInfo as value to have access to detailed information in renderer.
            case 4 => ti.getLockOwnerName
            case 5 => Long.box(ti.getWaitedCount)
            case 6 => Long.box(ti.getWaitedTime)
            case 7 => Long.box(ti.getBlockedCount)
            case 8 => Long.box(ti.getBlockedTime)
        }
    }

    @impl def unfilteredRowCount: Int = rows.size

    @impl protected def textToFilter(row: Int): String = rows(row).getName

    override protected def filterRow(row: Int): Array[VisorFilterRange] = {
        val ss = super.filterRow(row)

        // Fall back to matching the whole stack trace when the name does not match.
        if (!ss.exists(_.start != -1)) {
            if (filterPtrn != null && filterPtrn.matcher(rows(row).toString).find())
                Array(new VisorFilterRange(-2, 0))
            else
                Array(new VisorFilterRange(-1, 0))
        }
        else
            ss
    }

    @impl def getToolTipTextXml(col: Int) = {
        col match {
            case 0 => <html><b>Thread Name</b>{SORT_TOOLTIP_HTML}</html>

            case 1 => <html><b>Thread ID</b>{SORT_TOOLTIP_HTML}</html>

            case 2 => <html><b>Thread State</b>{SORT_TOOLTIP_HTML}</html>

            case 3 => <html><b>Lock Name</b>{SORT_TOOLTIP_HTML}</html>

            case 4 => <html><b>Lock Owner Name</b>{SORT_TOOLTIP_HTML}</html>

            case 5 => <html><b>Number Of Times That Thread Waited For Notification</b>{SORT_TOOLTIP_HTML}</html>

            case 6 => <html>
                <b>Accumulated Elapsed Time That The Thread Has Waited For Notification</b><br/>
                JMX Property <b>ThreadContentionMonitoring</b> Should Be Enabled On Node VM{SORT_TOOLTIP_HTML}
            </html>

            case 7 => <html><b>Number Of Times That Thread Blocked To Enter Or Reenter A Monitor</b>{SORT_TOOLTIP_HTML}</html>

            case 8 => <html>
                <b>Accumulated Elapsed Time That The Thread Has Blocked To Enter Or Reenter A Monitor</b><br/>
                JMX Property <b>ThreadContentionMonitoring</b> Should Be Enabled On Node VM{SORT_TOOLTIP_HTML}
            </html>
        }
    }

    override def columnWidth(col: Int): Double = col match {
        case 0 => 33.6d
        case 1 => 5d
        case 2 => 8.4d
        case 3 => 16d
        case 4 => 9d
        case 5 => 6d
        case 6 => 8d
        case 7 => 6d
        case 8 => 8d
    }

    override def columnComparator(col: Int): Option[Comparator[_]] = {
        col match {
            case 0 => THREAD_NAME_COMP
            case 2 => THREAD_STATE_COMP
            case 3 => THREAD_LOCK_NAME_COMP
            case _ => None
        }
    }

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

    @impl def cellRenderer(col: Int): TableCellRenderer = {
        col match {
            case 0 =>
                new VisorTextCellRenderer(leftPadding = 2,
                    textFor = d => d.asInstanceOf[VisorThreadInfo].getName,
                    tipFor = d => d.asInstanceOf[VisorThreadInfo].getName,
                    nowrap = false,
                    rangeFor = row => filterRange(row, 0),
                    iconFor = d => deadlockedIds match {
                        // Mark deadlocked threads with warning icon.
                        case Some(dids) if dids.contains(d.asInstanceOf[VisorThreadInfo].getId) =>
                            WARNING_ICO

                        case _ => null
                    })

            case 3 =>
                new VisorTextCellRenderer(leftPadding = 2,
                    textFor = d => {
                        val className = d.asInstanceOf[VisorThreadInfo].getLockName

                        if (className == null) "n/a" else className.substring(className.lastIndexOf('.') + 1)
                    },
                    tipFor = d => {
                        val lockName = d.asInstanceOf[VisorThreadInfo].getLockName

                        if (lockName == null) "n/a" else lockName
                    },
                    nowrap = false)

            case 6 => new VisorTimeRangeCellRenderer(<html><b>Wait Time</b> => %s</html>)

            case 8 => new VisorTimeRangeCellRenderer(<html><b>Block Time</b> => %s </html>)

            case _ => new VisorTextCellRenderer(nowrap = false)
        }
    }

    @impl def getColumnCount(): Int = 9

    override def selectionKeyAt(row: Int): Any = {
        rows(row).getId
    }

    /**
        * Updates model with current data.
        *
        * @param infos Info to update.
        * @param ids Deadlocked threads IDs (if any).
        */
    def updateModel(infos: Array[VisorThreadInfo], @Nullable ids: Array[Long]) {
        threadDumps = infos.sortBy(_.getName)
        deadlockedIds = Option(ids)

        eventQueue(() => preserveSelection {
            refreshModel()

            notifyTableDataChanged()
        })
    }

    private[this] def refreshModel() {
        rows = if (showIdlePoolThreads) threadDumps
        else threadDumps.filter(t => !isIdlePoolThread(t))
    }

    /**
        * @param row Selected row in UI.
        * @return Selected actual thread stack trace. 
        */
    def stackTraceAt(row: Int): String = rows(actualRowAt(row)).toString

    /**
        * @param row Selected row in UI.
        * @return Selected actual thread stack trace. 
        */
    def unfilteredStackTraceAt(row: Int): String = rows(row).toString

    /**
      * @return Current data in this model.
      */
    def data: Seq[VisorThreadInfo] = rows

    /**
        * Check if given thread in idle pool.
        */
    private[this] def isIdlePoolThread(t: VisorThreadInfo): Boolean = {
        val state = t.getState

        (state == Thread.State.WAITING || state == Thread.State.TIMED_WAITING) &&
            t.getStackTrace.exists(s =>
                (s.getClassName == "java.util.concurrent.ThreadPoolExecutor" ||
                    s.getClassName == "scala.actors.threadpool.ThreadPoolExecutor") &&
                    s.getMethodName == "getTask")
    }

    /**
        * Setter and filter setting.
        *
        * @param f Show IDLE threads.
        */
    def setShowIdlePoolThreads(f: Boolean) {
        preserveSelection {
            showIdlePoolThreads = f

            refreshModel()

            notifyTableDataChanged()
        }
    }
}

object VisorThreadsTableModel extends Serializable {
    /** Warning icon */
    private final val WARNING_ICO = icon16("sign_warning")

    /** Sorter by thread names. */
    private final val THREAD_NAME_COMP = Some(new VisorComparator[VisorThreadInfo] {
        protected def compareNotNulls(a: VisorThreadInfo, b: VisorThreadInfo): Int = {
            val src = a.getName
            val dest = b.getName

            compareNulls(src, dest) getOrElse src.compareTo(dest)
        }
    })

    /** Sorter by thread states. */
    private final val THREAD_STATE_COMP = Some(new VisorComparator[Thread.State] {
        protected def compareNotNulls(a: Thread.State, b: Thread.State): Int = {
            a.toString.compareTo(b.toString)
        }
    })

    /** Sorter by lock class names. */
    private final val THREAD_LOCK_NAME_COMP = Some(new VisorComparator[VisorThreadInfo] {
        protected def compareNotNulls(a: VisorThreadInfo, b: VisorThreadInfo): Int = {
            val src = a.getLockName
            val dest = b.getLockName

            compareNulls(src, dest) getOrElse {
                val l = src.substring(src.lastIndexOf('.') + 1)
                val r = dest.substring(dest.lastIndexOf('.') + 1)

                l.compareTo(r)
            }
        }
    })
}
