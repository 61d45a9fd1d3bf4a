/*
 * Builds the rows of a twelve-column compute tasks table from the task list held by
 * VisorGuiModel.cindy, keeping only tasks that have a session on the currently selected nodes.
 * onGuiModelUpdate is the single refresh path. It runs at construction, on every EVENTS update
 * from cindy, and whenever node selection changes through onChange. It builds the new rows on the
 * calling thread, then swaps them in on the Swing event queue, remembering the selected tasks and
 * restoring them by their (name, class name) key.
 */
package org.renvano.visor.gui.tabs.compute

import java.util.UUID

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.renderers.{VisorTaskNameCellRenderer, VisorTextCellRenderer, VisorTimeRangeCellRenderer, VisorTimeStampCellRenderer}
import org.renvano.visor.gui.common.table.VisorFilterableTableModel
import org.renvano.visor.gui.model.VisorUpdateSource
import org.renvano.visor.gui.nodes.{VisorNodesSelectionEvent, VisorNodesSelectionListener}
import org.renvano.visor.gui.VisorFormat.dhmsSpan
import org.renvano.visor.gui._

import com.jidesoft.grid.SortableTableModel

import javax.swing.table.TableCellRenderer
import model.VisorGuiModel
import pref.VisorPreferences

import scala.collection.mutable.{ArrayBuffer, HashSet => MHashSet}

/**
 * Tasks table model.
 */
class VisorTasksTableModel extends VisorFilterableTableModel with VisorNodesSelectionListener {
    /**
     * Each row holds twelve cells in column order. Cell 0 is the (taskName, taskClassName) tuple,
     * which serves both as filter source and as selection key. The buffer is replaced whole on
     * refresh rather than edited in place.
     */
    @volatile private[this] var rows = ArrayBuffer.empty[Array[Any]]

    /**
     * Node ids from the last selection event. An empty sequence means no node filter, so every
     * task is shown.
     */
    @volatile private[this] var nids = Seq.empty[UUID]

    // *** Implementation of VisorFilterableTableModel interface.

    @impl def unfilteredValueAt(row: Int, col: Int): Any = {
        rows(row)(col)
    }

    @impl def unfilteredRowCount: Int = rows.length

    /**
     * Filtering works on the simple task name derived from the tuple in column 0, not on the raw
     * cell value.
     */
    @impl protected def textToFilter(row: Int) = {
        val (taskName, taskClsName) = rows(row)(0).asInstanceOf[(String, String)]

        VisorGuiUtils.taskSimpleName(taskName, taskClsName)
    }

    @impl def getToolTipText(col: Int): String = {
        col match {
            case 0 => "<html><b>Task Name</b>" + SORT_TOOLTIP
            case 1 => "<html><b>Oldest Session</b>" + SORT_TOOLTIP
            case 2 => "<html><b>Latest Session</b>" + SORT_TOOLTIP
            case 3 => "<html><b>Min Duration</b>" + SORT_TOOLTIP
            case 4 => "<html><b>Average Duration</b>" + SORT_TOOLTIP
            case 5 => "<html><b>Max Duration</b>" + SORT_TOOLTIP
            case 6 => "<html><b>Min Nodes</b>" + SORT_TOOLTIP
            case 7 => "<html><b>Average Nodes</b>" + SORT_TOOLTIP
            case 8 => "<html><b>Max Nodes</b>" + SORT_TOOLTIP
            case 9 => "<html><b>Total Sessions</b>" + SORT_TOOLTIP
            case 10 => "<html><b>Total Failures</b>" + SORT_TOOLTIP
            case 11 => "<html><b>Execution Rate</b><br>" +
                "Number Of Started Sessions In Time Interval" + SORT_TOOLTIP
        }
    }

    override def columnWidth(col: Int): Int = {
        // The sum covers columns 1 to 11. For example, a 1200 wide frame gives
        // 125+125+85+85+85+80+80+80+70+70+125 = 1010, so column 0 gets -(1200 - 1010 - 25) = -165.
        col match {
            // Negative width: the rest of the main frame width after all other columns.
            case 0 => -(VisorPreferences.getMainFrameSize.width - (1 to 11).foldLeft(0)((b: Int, i: Int) => b + columnWidth(i)) - 25)
            case 1 => 125
            case 2 => 125
            case 3 => 85
            case 4 => 85
            case 5 => 85
            case 6 => 80
            case 7 => 80
            case 8 => 80
            case 11 => 125
            case _ => 70
        }
    }

    override def getColumnName(col: Int): String = {
        col match {
            case 0 => "Task Name"
            case 1 => "Oldest"
            case 2 => "Latest"
            case 3 => "Min Time"
            case 4 => "Avg Time"
            case 5 => "Max Time"
            case 6 => "Min Nodes"
            case 7 => "Avg Nodes"
            case 8 => "Max Nodes"
            case 9 => "Sessions"
            case 10 => "Failures"
            case 11 => "Exec Rate"
        }
    }

    @impl def cellRenderer(col: Int): TableCellRenderer = {
        col match {
            // For each row the renderer receives subStringIndex(row)(0) paired with filterLen,
            // tying the name cell to the current filter state.
            case 0 => new VisorTaskNameCellRenderer(row => (subStringIndex(row)(0), filterLen))
            case 1 => new VisorTimeStampCellRenderer("<b>Oldest Session</b> &#10159; ")
            case 2 => new VisorTimeStampCellRenderer("<b>Latest Session</b> &#10159; ")
            case 3 => new VisorTimeRangeCellRenderer("<b>Min Duration</b> &#10159; ")
            case 4 => new VisorTimeRangeCellRenderer("<b>Average Duration</b> &#10159; ")
            case 5 => new VisorTimeRangeCellRenderer("<b>Max Duration</b> &#10159; ")
            // Columns 6 to 11 hold counts or the rate string and use plain text rendering.
            case _ => new VisorTextCellRenderer()
        }
    }

    @impl def getColumnCount(): Int = 12

    @impl def isColumnDraggable(col: Int) = true

    @impl def isColumnSortable(col: Int) = true

    @impl def removeListeners() {
        VisorGuiModel.cindy.unregister(this)
    }

    @impl def onChange(e: VisorNodesSelectionEvent) {
        // The new selection is stored before refreshing, so the rebuild below filters by it.
        nids = e.nodeIds
        
        onGuiModelUpdate()
    }

    def onGuiModelUpdate() {
        val tbl = sortableTable
        val lsnr = dynamicListener

        // The refresh is skipped while either the table or its dynamic listener is null. A later
        // event or selection change rebuilds the rows instead.
        if (tbl != null && lsnr != null) {
            val tasks = VisorGuiModel.cindy.tasks

            // Only tasks with sessions on selected nodes are taken into account.
            val filteredTasks = tasks.filter(task =>
                nids.isEmpty || task.sessions.exists(ses => ses.nodeIds.exists(uuid => nids.contains(uuid))))

            val newRows = new ArrayBuffer[Array[Any]](filteredTasks.size)

            filteredTasks.foreach(task => {
                // The last cell is computed here. For example, 40 sessions with a startRange of
                // 500 give "40 in " plus dhmsSpan(1000), because the span is clamped to at least
                // 1000 ms. A task without sessions shows "n/a".
                newRows += Array[Any](
                    (task.taskName, task.taskClassName),
                    task.oldest,
                    task.latest,
                    task.minDuration,
                    task.avgDuration,
                    task.maxDuration,
                    task.minNodes,
                    task.avgNodes,
                    task.maxNodes,
                    task.totalSessions,
                    task.totalFailures,
                    if (task.sessions.isEmpty) "n/a" else task.totalSessions + " in " + dhmsSpan(math.max(1000L, task.startRange))
                )
            })

            // When both the old and new row sets are empty nothing would change, so the
            // event-queue trip and the table notification are skipped.
            if (rows.nonEmpty || newRows.nonEmpty)
                VisorGuiUtils.eventQueue {
                    val selMdl = tbl.getSelectionModel

                    // Preserve selection on table model change.
                    // Remember selected tasks.
                    val curSel = MHashSet.empty[(String, String)]

                    // The selection is read by view index and mapped to model rows with
                    // getActualRowAt, since sorting reorders the visible rows. The keys must be
                    // captured before rows is replaced.
                    for (i <- 0 until rows.size)
                        if (selMdl.isSelectedIndex(i)) {
                            val task = rows(tbl.getActualRowAt(i))(0).asInstanceOf[(String, String)]

                            curSel += task
                        }

                    // updating and updated bracket the swap on the dynamic listener. The finally
                    // block makes updated(true) run even if restoring the selection throws.
                    lsnr.updating()

                    try {
                        rows = newRows

                        fireTableDataChanged()

                        // Restore selected tasks, if any.
                        if (curSel.nonEmpty) {
                            // Marking the selection as adjusting batches the clear and re-adds, so
                            // selection listeners see one final change instead of each step.
                            selMdl.setValueIsAdjusting(true)

                            try {
                                selMdl.clearSelection()

                                val m = tbl.getModel.asInstanceOf[SortableTableModel]

                                // Here i is a model index, and getVisualRowAt maps it to its
                                // position under the current sort. Tasks that no longer appear are
                                // simply not reselected.
                                for (i <- 0 until rows.size)
                                    if (curSel.contains(rows(i)(0).asInstanceOf[(String, String)])) {
                                        val vi = m.getVisualRowAt(i)

                                        selMdl.addSelectionInterval(vi, vi)
                                    }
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

    // The model registers itself during construction, paired with the unregister in
    // removeListeners. The call that follows fills the table at once if it is already attached.
    VisorGuiModel.cindy.register(this, VisorUpdateSource.EVENTS, (src: VisorUpdateSource.Value) => onGuiModelUpdate())

    onGuiModelUpdate()
}
