package org.renvano.visor.gui.tabs.streamer

import javax.swing.table.{AbstractTableModel, TableCellRenderer}

import com.jidesoft.grid.SortableTableModel

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common.renderers._
import org.renvano.visor.gui.common.table._
import org.renvano.visor.gui.VisorGuiUtils
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.model.VisorUpdateSource._
import org.renvano.visor.gui.pref.VisorPreferences

import scala.collection.mutable.{ArrayBuffer, HashSet}

/**
 * Streamer stages table model.
  */
class VisorStreamersStagesTableModel extends AbstractTableModel with VisorTableModel
    with VisorDynamicTableModel with VisorSortableTableModel with VisorStreamersUpdateListener {
    @volatile private[this] var rows = ArrayBuffer.empty[Array[Any]]
    @volatile private [this] var streamerNames = Seq.empty[String];

    private[streamer] var filterText = () => None: Option[String]

    /**
     * Update listener.
     */
    VisorGuiModel.cindy.register(this, TOP, (_) => onGuiModelUpdate())

    onGuiModelUpdate()

    @impl def getValueAt(row: Int, col: Int): AnyRef = rows(row)(col).asInstanceOf[AnyRef]

    @impl def getRowCount(): Int = {
        rows.length
    }

    @impl def getColumnCount(): Int = 13

    @impl override def getToolTipText(col: Int): String = {
        col match {
            case 0 => "<html><b>Stage Name</b>" + SORT_TOOLTIP

            case 1 => "<html><b>Streamer Name</b>" + SORT_TOOLTIP

            case 2 => "<html><b>Minimum Stage Execution Time</b>" + SORT_TOOLTIP

            case 3 => "<html><b>Average Stage Execution Time</b>" + SORT_TOOLTIP

            case 4 => "<html><b>Maximum Stage Execution Time</b>" + SORT_TOOLTIP

            case 5 => "<html><b>Minimum Stage Waiting Time</b>" + SORT_TOOLTIP

            case 6 => "<html><b>Average Stage Waiting Time</b>" + SORT_TOOLTIP

            case 7 => "<html><b>Maximum Stage Waiting Time</b>" + SORT_TOOLTIP

            case 8 => "<html><b>Executed Stages Count</b>" + SORT_TOOLTIP

            case 9 => "<html><b>Executions Per Second</b>" + SORT_TOOLTIP

            case 10 => "<html><b>Failures Count</b>" + SORT_TOOLTIP

            case 11 => "<html><b>Failures Per Second</b>" + SORT_TOOLTIP

            case 12 => "<html><b>Number Of Nodes Where Stage Is Currently Executed</b>" + SORT_TOOLTIP
        }
    }

    override def columnWidth(col: Int): Int = {
        col match {
            case 0 => -(VisorPreferences.getMainFrameSize.width -
                (2 to 12).foldLeft(125)((v1, v2) => v1 + columnWidth(v2)) - 25) / 2
            case 1 => -(VisorPreferences.getMainFrameSize.width -
                (2 to 12).foldLeft(125)((v1, v2) => v1 + columnWidth(v2)) - 25) / 2
            case 5 | 6 | 7 | 9 | 11 => 100
            case _ => 80
        }
    }
    /**
      * @param col Column index.
      * @return Column name.
      */
    override def getColumnName(col: Int): String = {
        col match {
            case 0 => "Stage Name"

            case 1 => "Streamer Name"

            case 2 => "Min Time"

            case 3 => "Avg Time"

            case 4 => "Max Time"

            case 5 => "Min Wait Time"

            case 6 => "Avg Wait Time"

            case 7 => "Max Wait Time"

            case 8 => "Executed"

            case 9 => "Execs Per Sec"

            case 10 => "Failures"

            case 11 => "Failures Per Sec"

            case 12 => "Nodes"
        }
    }

    @impl def cellRenderer(col: Int): TableCellRenderer = {
        col match {
            case 1 => new VisorStreamerNameCellRenderer({(row: Int) => {
                    filterText().map(f => (
                        getValueAt(row, 1).asInstanceOf[String].indexOf(f.trim),
                        f.trim.length
                    )).getOrElse(-1, -1)
                }
            })

            case 2 =>
                new VisorTimeRangeCellRenderer("<b>Minimum Stage Execution Time</b> &#10159; ")

            case 3 =>
                new VisorTimeRangeCellRenderer("<b>Average Stage Execution Time</b> &#10159; ")

            case 4 =>
                new VisorTimeRangeCellRenderer("<b>Maximum Stage Execution Time</b> &#10159; ")

            case 5 =>
                new VisorTimeRangeCellRenderer("<b>Minimum Stage Waiting Time</b> &#10159; ")

            case 6 =>
                new VisorTimeRangeCellRenderer("<b>Average Stage Waiting Time</b> &#10159; ")

            case 7 =>
                new VisorTimeRangeCellRenderer("<b>Maximum Stage Waiting Time</b> &#10159; ")

            case 8 =>
                VisorNumberCellRenderer(xmlElementToString(<html><b>Executed Stages Count</b> => %s</html>),
                    VisorNumberCellRendererMode.BIG_NUMBER, 0)

            case 9 =>
                new VisorTextCellRenderer(valid = (o: Any) => o != -1)

            case 10 =>
                VisorNumberCellRenderer(xmlElementToString(<html><b>Failures Count</b> => %s</html>),
                    VisorNumberCellRendererMode.BIG_NUMBER, 0)

            case 11 =>
                new VisorTextCellRenderer(valid = (o: Any) => o != -1)

            case _ =>
                new VisorTextCellRenderer()
        }
    }

    @impl def isColumnDraggable(col: Int): Boolean = true
    @impl def isColumnSortable(col: Int): Boolean = true

    @impl override def removeListeners() {
        VisorGuiModel.cindy.unregister(this)
    }

    @impl def onStreamersDataChanged(streamerNames: Seq[String]): Unit = {
        this.streamerNames = streamerNames

        onGuiModelUpdate()
    }

    /**
     * GUI model listener.
     */
    private[this] def onGuiModelUpdate() {
        val tbl = sortableTable
        val lsnr = dynamicListener

        if (tbl != null && lsnr != null) {
            val streamers = VisorGuiModel.cindy.streamers.values.flatten.groupBy(_.name).filter(t => streamerNames.contains(t._1))

            val newRows = new ArrayBuffer[Array[Any]](streamers.size)

            streamers.foreach(s1 => {
                val stages = s1._2.map(_.stages).flatten.groupBy(_.name)

                stages.foreach(st => {
                    val arr = st._2.foldLeft[Array[Any]](Array(
                        st._1, // 0 - Name
                        s1._1,  // 1 - Streamer Name
                        Long.MaxValue, // 2 - Min Time
                        0L, // 3 - Avg Time
                        0L, // 4 - Max Time
                        Long.MaxValue, // 5 - Min Wait Time
                        0L, // 6 - Avg Wait Time
                        0L, // 7 - Max Wait Time
                        0L, // 8 - Executed
                        0L, // 9 - Execs Per Sec
                        0, // 10 - Failures
                        0, // 11 - Failures Per Sec
                        0 // 12 - Nodes
                    ))(
                        // Aggregates metrics from different nodes for single stage.
                        (a, stage) => {
                            // Min Time
                            a(2) = math.min(a(2).asInstanceOf[Long], stage.metrics.minExecutionTime)
                            // Avg Time
                            a(3) = a(3).asInstanceOf[Long] + stage.metrics.avgExecutionTime
                            // Max Time
                            a(4) = math.max(a(4).asInstanceOf[Long], stage.metrics.maxExecutionTime)
                            // Min Wait Time
                            a(5) = math.min(a(5).asInstanceOf[Long], stage.metrics.minWaitingTime)
                            // Avg Wait Time
                            a(6) = a(6).asInstanceOf[Long] + stage.metrics.avgWaitingTime
                            // Max Wait Time
                            a(7) = math.max(a(7).asInstanceOf[Long], stage.metrics.maxWaitingTime)
                            // Executed
                            a(8) = a(8).asInstanceOf[Long] + stage.metrics.executed
                            // Execs Per Sec
                            a(9) = if (stage.metrics.throughput != -1 && a(9) != -1)
                                        a(9).asInstanceOf[Long] + stage.metrics.throughput
                                    else
                                        -1
                            // Failures
                            a(10) = a(10).asInstanceOf[Int] + stage.metrics.failures
                            // Failures Per Sec
                            a(11) = if (stage.metrics.failuresFreq != -1 && a(11) != -1)
                                        a(11).asInstanceOf[Int] + stage.metrics.failuresFreq
                                    else
                                        -1

                            if (stage.metrics.executing)
                                // Nodes
                                a(12) = a(12).asInstanceOf[Int] + 1

                            a
                        })

                    Seq(3, 6).foreach(i => arr(i) = arr(i).asInstanceOf[Long] / st._2.size)

                    newRows += arr
                })
            })

            if (rows.nonEmpty || newRows.nonEmpty) {
                VisorGuiUtils.eventQueue(() => {
                    val selMdl = tbl.getSelectionModel

                    // Save selected rows.
                    val curSel = HashSet.empty[(String, String)]

                    for (i <- 0 until rows.size)
                        if (selMdl.isSelectedIndex(i)) {
                            val r = tbl.getActualRowAt(i)

                            curSel += (rows(r)(0).asInstanceOf[String] -> rows(r)(1).asInstanceOf[String])
                        }

                    lsnr.updating()

                    try {
                        rows = newRows

                        fireTableDataChanged()

                        if (curSel.nonEmpty) {
                            // Restore selected rows.
                            selMdl.setValueIsAdjusting(true)

                            try {
                                selMdl.clearSelection()

                                val m = tbl.getModel.asInstanceOf[SortableTableModel]

                                for (i <- 0 until rows.size)
                                    if (curSel.contains((rows(i)(0).asInstanceOf[String], rows(i)(1).asInstanceOf[String]))) {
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
                        lsnr.updated(auto = true)
                    }
                })
            }
        }
    }
}
