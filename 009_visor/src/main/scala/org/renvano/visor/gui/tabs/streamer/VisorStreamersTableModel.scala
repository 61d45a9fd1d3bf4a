package org.renvano.visor.gui.tabs.streamer

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common.renderers._
import org.renvano.visor.gui.common.table.VisorFilterableTableModel
import org.renvano.visor.gui.model.VisorGuiModel._
import org.renvano.visor.gui.model.VisorUpdateSource._
import org.renvano.visor.gui.nodes.{VisorNodesSelectionEvent, VisorNodesSelectionListener}
import org.renvano.visor.gui.pref.VisorPreferences
import java.util.UUID
import collection.mutable.{ArrayBuffer, HashSet => MutableHashSet}
import javax.swing.table._
import scala.math._
import com.jidesoft.grid.SortableTableModel

/**
 * Streamers table model.
 */
class VisorStreamersTableModel extends VisorFilterableTableModel with VisorNodesSelectionListener {
    /** Streamer aggregated data. */
    @volatile private[this] var rows = ArrayBuffer.empty[Array[Any]]

    /** Selected node IDs. */
    @volatile private[this] var nids = Seq.empty[UUID]

    /**
     *  Gets contents at specified cell with no filtering taken into account.
     *
     * @param row Row index.
     * @param col Column index.
     * @return Contents at specified cell with no filtering taken into account.
     */
    @impl def unfilteredValueAt(row: Int, col: Int): Any = {
        rows(row)(col)
    }

    /**
     * Gets unfiltered row count.
     *
     * @return Number of rows with no filtering taken into account.
     */
    @impl def unfilteredRowCount: Int = rows.length

    /**
     * Returns text for filtering from given row.
     *
     * @param row Row index.
     * @return Text for filtering from given row.
     */
    @impl protected def textToFilter(row: Int): String = rows(row)(0).asInstanceOf[String]

    @impl def getColumnCount(): Int = 12

    @impl def getToolTipText(col: Int): String = {
        col match {
            case 0 => "<html><b>Streamer Name</b>" + SORT_TOOLTIP
            case 1 => "<html><b>Active Stage Executions</b>" + SORT_TOOLTIP
            case 2 => "<html><b>Waiting Stage Executions</b>" + SORT_TOOLTIP
            case 3 => "<html><b>Load, %</b>" + SORT_TOOLTIP
            case 4 => "<html><b>Load Deviation, %</b>" + SORT_TOOLTIP
            case 5 => "<html><b>Min Pipeline Execution Time</b>" + SORT_TOOLTIP
            case 6 => "<html><b>Average Pipeline Execution Time</b>" + SORT_TOOLTIP
            case 7 => "<html><b>Max Pipeline Execution Time</b>" + SORT_TOOLTIP
            case 8 => "<html><b>Min Execution Nodes Count</b>" + SORT_TOOLTIP
            case 9 => "<html><b>Average Execution Nodes Count</b>" + SORT_TOOLTIP
            case 10 => "<html><b>Max Execution Nodes Count</b>" + SORT_TOOLTIP
            case 11 => "<html><b>Current Window Size</b>" + SORT_TOOLTIP
        }
    }

    /**
     * Returns column width.
     *
     * @param col Column index in view.
     * @return Column width.
     */
    override def columnWidth(col: Int): Int = {
        col match {
            case 0 => -(VisorPreferences.getMainFrameSize.width -
                (1 to 11).foldLeft(0)((v1: Int, v2: Int) => v1 + columnWidth(v2)) - 25)
            case 4 => 120
            case _ => 100
        }
    }

    /**
     * Returns column name.
     *
     * @param col Column index in view.
     * @return Column name
     */
    override def getColumnName(col: Int): String = {
        col match {
            case 0 => "Streamer Name"
            case 1 => "Active"
            case 2 => "Waiting"
            case 3 => "Load, %"
            case 4 => "Load Deviation, %"
            case 5 => "Min Time"
            case 6 => "Avg Time"
            case 7 => "Max Time"
            case 8 => "Min Nodes"
            case 9 => "Avg Nodes"
            case 10 => "Max Nodes"
            case 11 => "Window Size"
        }
    }

    /**
     * Returns cell renderer for the table cell.
     *
     * @param col Column index in view.
     * @return Renderer for the table cell.
     */
    @impl override def cellRenderer(col: Int): TableCellRenderer = {
        col match {
            case 0 => new VisorStreamerNameCellRenderer((row: Int) =>
                (subStringIndex(row)(0), filterLen))

            case 1 =>
                VisorNumberCellRenderer(xmlElementToString(<html><b>Active Stage Executions</b> => %s</html>),
                    VisorNumberCellRendererMode.BIG_NUMBER, 0)

            case 2 =>
                VisorNumberCellRenderer(xmlElementToString(<html><b>Waiting Stage Executions</b> => %s</html>),
                    VisorNumberCellRendererMode.BIG_NUMBER, 0)

            case 3 =>
                VisorNumberCellRenderer(xmlElementToString(<html><b>Load, %%</b> => %s</html>),
                    VisorNumberCellRendererMode.PERCENT_POSITIVE, 0)

            case 4 =>
                VisorNumberCellRenderer(xmlElementToString(<html><b>Load Deviation, %%</b> => %s</html>),
                    VisorNumberCellRendererMode.PERCENT_POSITIVE, 0)

            case 5 => new VisorTimeRangeCellRenderer("<b>Min Pipeline Execution Time</b> &#10159; ")
            case 6 => new VisorTimeRangeCellRenderer("<b>Average Pipeline Execution Time</b> &#10159; ")
            case 7 => new VisorTimeRangeCellRenderer("<b>Max Pipeline Execution Time</b> &#10159; ")

            case _ => new VisorTextCellRenderer()
        }
    }

    /**
     * Indicates if header popup menu for this column is enabled.
     *
     * @param col Column index in view.
     * @return `True` for enabled popup or `false` for disabled popup.
     */
    @impl override def isColumnDraggable(col: Int) = true

    /**
     * Indicates if column is sortable.
     *
     * @param col Column index in view.
     * @return `True` if column is sortable.
     */
    @impl override def isColumnSortable(col: Int) = true

    // Add listener.
    cindy.register(this, TOP, _ => onGuiModelUpdate())

    onGuiModelUpdate()

    @impl override def removeListeners() {
        cindy.unregister(this)
    }

    /**
     * Selection listener callback.
     *
     * @param e Visor event with selected nodes.
     */
    @impl def onChange(e: VisorNodesSelectionEvent) {
        nids = e.nodeIds

        onGuiModelUpdate()
    }

    /**
     * Update visor model callback.
     */
    private[this] def onGuiModelUpdate() {
        val tbl = sortableTable
        val lsnr = dynamicListener

        // Defensive check.
        // Visor model callback can come between table and listener creation.
        if (tbl == null || lsnr == null)
            return

        // Get all ready for merge streamer data from remote nodes.
        val streamers = cindy.streamers.filter((t) ⇒ nids.isEmpty || nids.contains(t._1)).values.flatten.groupBy(_.name)

        val newRows = new ArrayBuffer[Array[Any]](streamers.size)

        streamers.foreach(entry ⇒ {
            val cols: Array[Any] = Array(entry._1, 0, 0, 0d, 0d, 0L, 0L, 0L, 0, 0, 0, 0)

            var totalCap: Int = 0
            var loads: Seq[Double] = Seq.empty

            val arr = entry._2.foldLeft(cols)((a, st) => {
                a(1) = a(1).asInstanceOf[Int] + st.metrics.active
                a(2) = a(2).asInstanceOf[Int] + st.metrics.waiting
                a(5) = a(5).asInstanceOf[Long] + st.metrics.minExecutionTime
                a(6) = a(6).asInstanceOf[Long] + st.metrics.avgExecutionTime
                a(7) = a(7).asInstanceOf[Long] + st.metrics.maxExecutionTime
                a(8) = a(8).asInstanceOf[Int] + st.metrics.minExecutionNodes
                a(9) = a(9).asInstanceOf[Int] + st.metrics.avgExecutionNodes
                a(10) = a(10).asInstanceOf[Int] + st.metrics.maxExecutionNodes
                a(11) = a(11).asInstanceOf[Int] + st.metrics.windowSize

                totalCap = if (st.metrics.capacity != -1 && totalCap != -1) totalCap + st.metrics.capacity else -1

                loads +:= (if (st.metrics.capacity != -1) st.metrics.active * 100d / st.metrics.capacity else -1)

                a
            })

            arr(3) = if (totalCap > 0) (arr(1).asInstanceOf[Int].toDouble / totalCap.toDouble) * 100 else if (totalCap == 0) 0 else -1

            arr(4) = if (loads.contains(-1)) -1 else {
                val avg = loads.sum / loads.size.toDouble
                sqrt(loads.map(load => pow(load - avg, 2)).sum / loads.size.toDouble)
            }

            5 to 7 foreach (i => arr(i) = arr(i).asInstanceOf[Long] / entry._2.size)

            8 to 11 foreach (i => arr(i) = arr(i).asInstanceOf[Int] / entry._2.size)

            newRows += arr
        })

        // Allow table updates.
        if (rows.nonEmpty || newRows.nonEmpty) {
            VisorGuiUtils.eventQueue {
                val selMdl = tbl.getSelectionModel

                // Names of currently selected streamers.
                val curSel = MutableHashSet.empty[String]

                // Map selected rows to streamer names.
                for (selIdx <- 0 until rows.size)
                    if (selMdl.isSelectedIndex(selIdx))
                        curSel += rows(tbl.getActualRowAt(selIdx))(0).asInstanceOf[String]

                lsnr.updating()

                try {
                    rows = newRows

                    updateFilterIndexes()

                    fireTableDataChanged()

                    // Restore selection.
                    if (curSel.nonEmpty) {
                        selMdl.setValueIsAdjusting(true)

                        try {
                            selMdl.clearSelection()

                            val sortModel = tbl.getModel.asInstanceOf[SortableTableModel]

                            for (mdlIdx <- 0 until rows.size) {
                                if (curSel.contains(rows(mdlIdx)(0).asInstanceOf[String])) {
                                    val selIdx = sortModel.getVisualRowAt(mdlIdx)

                                    selMdl.addSelectionInterval(selIdx, selIdx)
                                }
                            }
                        }
                        finally {
                            selMdl.setValueIsAdjusting(false)
                        }
                    }
                }
                finally {
                    lsnr.updated(changed = true)
                }
            }
        }
    }
}
