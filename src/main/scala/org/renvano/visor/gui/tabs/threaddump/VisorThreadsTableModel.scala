package org.renvano.visor.gui.tabs.threaddump

import javax.swing.table.TableCellRenderer
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.model.data.VisorThreadInfo
import org.renvano.visor.gui.common.table.VisorFilterableTableModel
import org.renvano.visor.gui.common.renderers.{VisorTextCellRenderer, VisorTimeRangeCellRenderer}
import org.renvano.visor.gui.images._
import java.util.Comparator
import org.jetbrains.annotations.Nullable
import org.renvano.visor.gui.VisorGuiUtils

/**
 * 'Thread dump' model for tabular presentation.
 */
class VisorThreadsTableModel extends VisorFilterableTableModel {
    /** All known thread dumps. */
    @volatile private[this] var threadDumps = Seq.empty[VisorThreadInfo]

    /** Currently visible rows. */
    private[this] var rows = threadDumps

    /** Set of known deadlocked threads. */
    @volatile private[threaddump] var deadlockedIds: Option[Array[Long]] = None

    /** Whether or not to show idle threads. */
    private[this] var showIdlePoolThreads = false

    @impl def unfilteredValueAt(row: Int, col: Int): Any = {
        val ti = rows(row)

        col match {
            case 0 => ti
            case 1 => Long.box(ti.id)
            case 2 => ti.state
            case 3 => ti
            case 4 => ti.lockOwnerName
            case 5 => Long.box(ti.waitedCount)
            case 6 => Long.box(ti.waitedTime)
            case 7 => Long.box(ti.blockedCount)
            case 8 => Long.box(ti.blockedTime)
        }
    }

    @impl def unfilteredRowCount: Int = rows.size

    @impl protected def textToFilter(row: Int): String = rows(row).name

    /**
     * Find values passed filter by column.
     *
     * @param row Row.
     * @return Array of indices row has filtered columns.
     */
    override protected def filterRow(row: Int): Array[Int] = {
        val ss = super.filterRow(row)

        if (ss.exists(_ != -1))
            ss
        else if (rows(row).toString.toLowerCase.indexOf(filterStr) != -1)
            Array(-2) // Filtered by other.
        else
            Array(-1) // Filtered out.
    }

    /** {@inheritDoc} */
    @impl def getToolTipText(col: Int): String = {
        col match {
            case 0 =>
                VisorGuiUtils.xmlElementToString(<html><b>Thread Name</b>{SORT_TOOLTIP_HTML}</html>)

            case 1 =>
                VisorGuiUtils.xmlElementToString(<html><b>Thread ID</b>{SORT_TOOLTIP_HTML}</html>)

            case 2 =>
                VisorGuiUtils.xmlElementToString(<html><b>Thread State</b>{SORT_TOOLTIP_HTML}</html>)

            case 3 =>
                VisorGuiUtils.xmlElementToString(<html><b>Lock Name</b>{SORT_TOOLTIP_HTML}</html>)

            case 4 =>
                VisorGuiUtils.xmlElementToString(<html><b>Lock Owner Name</b>{SORT_TOOLTIP_HTML}</html>)

            case 5 =>
                VisorGuiUtils.xmlElementToString(
                    <html><b>Number Of Times That Thread Waited For Notification</b>{SORT_TOOLTIP_HTML}</html>)

            case 6 =>
                VisorGuiUtils.xmlElementToString(<html>
                <b>Accumulated Elapsed Time That The Thread Has Waited For Notification</b><br/>
                JMX Property <b>ThreadContentionMonitoring</b> Should Be Enabled On Node VM{SORT_TOOLTIP_HTML}
            </html>)

            case 7 =>
                VisorGuiUtils.xmlElementToString(
                    <html><b>Number Of Times That Thread Blocked To Enter Or Reenter A Monitor</b>{SORT_TOOLTIP_HTML}</html>)

            case 8 =>
                VisorGuiUtils.xmlElementToString(<html>
                <b>Accumulated Elapsed Time That The Thread Has Blocked To Enter Or Reenter A Monitor</b><br/>
                JMX Property <b>ThreadContentionMonitoring</b> Should Be Enabled On Node VM{SORT_TOOLTIP_HTML}
            </html>)
        }
    }

    /** {@inheritDoc} */
    override def columnWidth(col: Int): Int = {
        col match {
            case 0 => remainingColumnWidth(0) // Name.
            case 1 => 60 // ID.
            case 2 => 105 // State.
            case 3 => 200 // Lock.
            case 4 => 110 // Lock Owner.
            case 5 => 75 // Waits.
            case 6 => 90 // Wait Time.
            case 7 => 75 // Blocks.
            case 8 => 90 // Block Time.
        }
    }

    /** {@inheritDoc} */
    override def columnComparator(col: Int): Option[Comparator[_]] = {
        col match {
            case 0 => VisorThreadsTableModel.THREAD_NAME_COMP
            case 2 => VisorThreadsTableModel.THREAD_STATE_COMP
            case 3 => VisorThreadsTableModel.THREAD_LOCK_NAME_COMP
            case _ => None
        }
    }

    /** {@inheritDoc} */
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

    /** {@inheritDoc} */
    @impl def cellRenderer(col: Int): TableCellRenderer = {
        col match {
            case 0 => new VisorTextCellRenderer(
                align = 2,
                highlight = (row: Int) => (subStringIndex(row)(0), filterLen),
                icon = (d: Any) => {
                    deadlockedIds match {
                        case Some(dids) if dids.contains(d.asInstanceOf[VisorThreadInfo].id) =>
                            VisorThreadsTableModel.WARNING_ICO

                        case _ => null
                    }
                },
                valueMk = (d: Any) => d.asInstanceOf[VisorThreadInfo].name,
                tipMk = (d: Any) => d.asInstanceOf[VisorThreadInfo].name
            )

            case 3 => new VisorTextCellRenderer(
                align = 2,
                tipMk = (d: Any) => {
                    val s = d.asInstanceOf[VisorThreadInfo].lockName

                    if (s == null) "n/a" else s
                },
                valueMk = (d: Any) => {
                    val s = d.asInstanceOf[VisorThreadInfo].lockName

                    if (s == null) "n/a" else s.substring(s.lastIndexOf('.') + 1)
                }
            )

            case 6 =>
                new VisorTimeRangeCellRenderer(
                    VisorGuiUtils.xmlElementToString(<span><b>Wait Time</b> {"\u27af"} </span>)
                )

            case 8 =>
                new VisorTimeRangeCellRenderer(
                    VisorGuiUtils.xmlElementToString(<span><b>Block Time</b> {"\u27af"} </span>)
                )

            case _ => new VisorTextCellRenderer()
        }
    }

    /** {@inheritDoc} */
    @impl def getColumnCount(): Int = 9

    /** {@inheritDoc} */
    override def selectionKeyAt(row: Int): Any =
        Long.box(rows(row).id)

    /**
     * Update thread dump in model.
     *
     * @param infos Collection of thread info's.
     * @param ids IDs of deadlocked threads.
     */
    def updateModel(infos: Array[VisorThreadInfo], @Nullable ids: Array[Long]) {
        threadDumps = infos.sortBy(_.name)

        deadlockedIds = Option(ids)

        VisorGuiUtils.eventQueue(preserveSelection {
            refreshModel()

            notifyTableDataChanged()
        })
    }

    /**
     * Refresh model. No sort or selection preserving.
     */
    private[this] def refreshModel() {
        rows = if (showIdlePoolThreads)
            threadDumps
        else
            threadDumps.filter(t => !isIdlePoolThread(t))
    }

    /**
     * Gets stack trace for selected row.
     *
     * @param row Index of selected row.
     * @return Stack trace for selected row.
     */
    def stackTraceAt(row: Int): String =
        rows(actualRowAt(row)).toString

    /**
     * @return Currently filtered data set.
     */
    def data: Seq[VisorThreadInfo] = rows

    /**
     * Check that thread is likely a pool thread waiting for a task.
     */
    private[this] def isIdlePoolThread(t: VisorThreadInfo): Boolean =
        (t.state == Thread.State.WAITING || t.state == Thread.State.TIMED_WAITING) &&
            t.stackTrace.exists(s =>
                (s.getClassName == "java.util.concurrent.ThreadPoolExecutor" ||
                    s.getClassName == "scala.actors.threadpool.ThreadPoolExecutor") &&
                    s.getMethodName == "getTask"
            )

    /**
     * Sets whether or not idle pool threads should be shown.
     *
     * @param f `True` if idle pool threads should be shown.
     */
    def setShowIdlePoolThreads(f: Boolean) {
        preserveSelection {
            showIdlePoolThreads = f

            refreshModel()

            notifyTableDataChanged()
        }
    }
}

/**
 * Constants of 'Thread dump' table model.
 */
object VisorThreadsTableModel extends Serializable {
    /** Warning icon. */
    private final val WARNING_ICO = VisorImages.icon16("sign_warning")

    /** Support comparator for 'name' field. */
    private final val THREAD_NAME_COMP = Some(new Comparator[VisorThreadInfo] {
        def compare(a: VisorThreadInfo, b: VisorThreadInfo): Int = {
            val src = if (a != null) a.name else null
            val dest = if (b != null) b.name else null

            if (src == null && dest == null) 0
            else if (src == null) -1
            else if (dest == null) 1
            else src.compareTo(dest)
        }
    })

    /** Support comparator for 'state' field. */
    private final val THREAD_STATE_COMP = Some(new Comparator[Thread.State] {
        def compare(a: Thread.State, b: Thread.State): Int = {
            val src = if (a != null) a.toString else null
            val dest = if (b != null) b.toString else null

            if (src == null && dest == null) 0
            else if (src == null) -1
            else if (dest == null) 1
            else src.compareTo(dest)
        }
    })

    /** Support comparator for 'lockName' field. */
    private final val THREAD_LOCK_NAME_COMP = Some(new Comparator[VisorThreadInfo] {
        def compare(a: VisorThreadInfo, b: VisorThreadInfo): Int = {
            val src = if (a != null) a.lockName else null
            val dest = if (b != null) b.lockName else null

            if (src == null && dest == null) 0
            else if (src == null) -1
            else if (dest == null) 1
            else {
                val l = src.substring(src.lastIndexOf('.') + 1)
                val r = dest.substring(dest.lastIndexOf('.') + 1)

                l.compareTo(r)
            }
        }
    })
}
