package org.renvano.visor.gui.tabs.streamer

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.renderers.VisorNumberCellRendererMode.BIG_NUMBER
import org.renvano.visor.gui.common.renderers.{VisorNumberCellRenderer, VisorTextCellRenderer, VisorTimeRangeCellRenderer}
import org.renvano.visor.gui.common.renderers.VisorStreamerNameCellRenderer
import org.renvano.visor.gui.common.table.VisorTableModel
import org.renvano.visor.gui.model.data.{VisorStreamerStage, VisorUpdateSource}
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.VisorGuiUtils._

import javax.swing.table._
import scala.collection.mutable.ArrayBuffer

/**
 * Stages table model.
 */
class VisorStreamersStagesTableModel extends AbstractTableModel with VisorTableModel with VisorStreamersUpdateListener {
    /** Rows currently shown in the table. */
    @volatile private[this] var rows = ArrayBuffer.empty[VisorStreamersStagesRow]

    /** Names of the selected streamers. */
    @volatile private[this] var streamerNames = Seq.empty[String]

    /** Current filter text used for highlighting. */
    private[streamer] var filterText: () => Option[String] = () => None

    @impl def valueAt(row: Int, col: Int): Any = {
       val curRow = rows(row)

       col match {
           case 0 => curRow.stageName
           case 1 => curRow.streamerName
           case 2 => curRow.minTime
           case 3 => curRow.avgTime
           case 4 => curRow.maxTime
           case 5 => curRow.minWaitTime
           case 6 => curRow.avgWaitTime
           case 7 => curRow.maxWaitTime
           case 8 => curRow.executed
           case 9 => curRow.execsPerSec
           case 10 => curRow.failures
           case 11 => curRow.failuresPerSec
           case 12 => curRow.nodes
       }
   }

    @impl def getRowCount(): Int = rows.length

    @impl def getColumnCount(): Int = 13

    @impl def getToolTipText(col: Int): String =
        col match {
            case 0 => xmlElementToString(<html>
                <b>Stage Name</b>
                {SORT_TOOLTIP_HTML}
            </html>)

            case 1 => xmlElementToString(<html>
                <b>Streamer Name</b>
                {SORT_TOOLTIP_HTML}
            </html>)

            case 2 => xmlElementToString(<html>
                <b>Minimum Stage Execution Time</b>
                {SORT_TOOLTIP_HTML}
            </html>)

            case 3 => xmlElementToString(<html>
                <b>Average Stage Execution Time</b>
                {SORT_TOOLTIP_HTML}
            </html>)

            case 4 => xmlElementToString(<html>
                <b>Maximum Stage Execution Time</b>
                {SORT_TOOLTIP_HTML}
            </html>)

            case 5 => xmlElementToString(<html>
                <b>Minimum Stage Waiting Time</b>
                {SORT_TOOLTIP_HTML}
            </html>)

            case 6 => xmlElementToString(<html>
                <b>Average Stage Waiting Time</b>
                {SORT_TOOLTIP_HTML}
            </html>)

            case 7 => xmlElementToString(<html>
                <b>Maximum Stage Waiting Time</b>
                {SORT_TOOLTIP_HTML}
            </html>)

            case 8 => xmlElementToString(<html>
                <b>Executed Stages Count</b>
                {SORT_TOOLTIP_HTML}
            </html>)

            case 9 => xmlElementToString(<html>
                <b>Executions Per Second</b>
                {SORT_TOOLTIP_HTML}
            </html>)

            case 10 => xmlElementToString(<html>
                <b>Failures Count</b>
                {SORT_TOOLTIP_HTML}
            </html>)

            case 11 => xmlElementToString(<html>
                <b>Failures Per Second</b>
                {SORT_TOOLTIP_HTML}
            </html>)

            case 12 => xmlElementToString(<html>
                <b>Number Of Nodes Where Stage Is Currently Executed</b>
                {SORT_TOOLTIP_HTML}
            </html>)
        }

    override def columnWidth(col: Int) =
        col match {
            case 0 | 1 => remainingColumnWidth(0, 1) / 2

            case 5 | 6 | 7 | 9 | 11 => 100

            case _ => 80
        }

    override def getColumnName(col: Int) =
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

    @impl def cellRenderer(col: Int): TableCellRenderer = col match {
        case 1 => new VisorStreamerNameCellRenderer((row) =>
            filterText().map(f => {
                (getValueAt(row, 1).asInstanceOf[String].indexOf(f.trim()), f.trim().length())
            }
            ).getOrElse((-1, -1)))
        case 2 => new VisorTimeRangeCellRenderer(xmlElementToString(<span>
            <b>Minimum Stage Execution Time</b>
            &#10143;
        </span>))

        case 3 => new VisorTimeRangeCellRenderer(xmlElementToString(<span>
            <b>Average Stage Execution Time</b>
            &#10143;
        </span>))

        case 4 => new VisorTimeRangeCellRenderer(xmlElementToString(<span>
            <b>Maximum Stage Execution Time</b>
            &#10143;
        </span>))

        case 5 => new VisorTimeRangeCellRenderer(xmlElementToString(<span>
            <b>Minimum Stage Waiting Time</b>
            &#10143;
        </span>))

        case 6 => new VisorTimeRangeCellRenderer(xmlElementToString(<span>
            <b>Average Stage Waiting Time</b>
            &#10143;
        </span>))

        case 7 => new VisorTimeRangeCellRenderer(xmlElementToString(<span>
            <b>Maximum Stage Waiting Time</b>
            &#10143;
        </span>))

        case 8 => VisorNumberCellRenderer(xmlElementToString(<html>
            <b>Executed Stages Count</b>
            => %s</html>), BIG_NUMBER, 0)

        case 9 | 11 => new VisorTextCellRenderer(isValid = (x) => x != -1)

        case 10 => VisorNumberCellRenderer(xmlElementToString(<html>
            <b>Failures Count</b>
            => %s</html>), BIG_NUMBER, 0)

        case _ => new VisorTextCellRenderer
    }

    @impl def selectionKeyAt(actualRow: Int): String = {
        val stage = rows(actualRow).stageName
        val streamer = rows(actualRow).streamerName

        s"$stage-$streamer"
    }

    /**
     * Unsubscribe this model from Cindy.
     */
    def cleanup() {
        VisorGuiModel.cindy.unregister(this)
    }

    @impl def filterByStreamerNames(streamerNames: Seq[String]) {
        this.streamerNames = streamerNames

        updateModel()
    }

    /**
     * Highlights the streamer names that contain given filter text.
     *
     * @param text Filter text or `null` for no filter.
     */
    def filter(text: String) {
        filterText = () => Option(text)

        notifyTableDataChanged()
    }

    /**
     * Updates this model with new data.
     */
    private[this] def updateModel() {
        if (sortableTable == null) {
            return
        }

        // Streamer instances from all nodes, grouped by streamer name.
        val streamers = VisorGuiModel.cindy.streamers.values.flatten.groupBy(_.name).filter(t => streamerNames.contains(t._1))

        val newRows = new ArrayBuffer[VisorStreamersStagesRow](streamers.size)

        streamers foreach(s => {
            val stages = s._2.map(_.stages).flatten.groupBy(_.name)

            stages foreach (st => {
                var row = VisorStreamersStagesRow(st._1, s._1, Long.MaxValue, 0, 0, Long.MaxValue, 0, 0, 0, 0, 0, 0, 0)

                row = st._2./:(row)((a, stage) => {
                    a.add(stage)
                    a
                })

                row.avg(st._2.size)

                newRows += row
            })
        })

            if (rows.nonEmpty || newRows.nonEmpty)
                eventQueue({
                    preserveSelection {
                        rows = newRows

                        notifyTableDataChanged()
                    }
                })
    }

    // Initial model load.
    updateModel()

    VisorGuiModel.cindy.register(this, VisorUpdateSource.TOPOLOGY, _ => updateModel())
}

case class VisorStreamersStagesRow(stageName: String, streamerName: String, var minTime: Long, var avgTime: Long,
    var maxTime: Long, var minWaitTime: Long, var avgWaitTime: Long, var maxWaitTime: Long, var executed: Long,
    var execsPerSec: Long, var failures: Int, var failuresPerSec: Int, var nodes: Int) {
    private[streamer] def add(st: VisorStreamerStage) {
        minTime = math.min(minTime, st.metrics.minExecutionTime)
        avgTime += st.metrics.avgExecutionTime
        maxTime = math.max(maxTime, st.metrics.maxExecutionTime)
        minWaitTime = math.min(minWaitTime, st.metrics.minWaitingTime)
        avgWaitTime += st.metrics.avgWaitingTime
        maxWaitTime = math.max(maxWaitTime, st.metrics.maxWaitingTime)
        executed += st.metrics.executed
        execsPerSec = if (st.metrics.throughput != -1 && execsPerSec != -1) execsPerSec + st.metrics.throughput else -1
        failures += st.metrics.failures
        failuresPerSec = if (st.metrics.failuresFreq != -1 && failuresPerSec != -1) failuresPerSec + st.metrics.failuresFreq else -1

        if (st.metrics.executing) {
            nodes += 1
        }
    }

    private[streamer] def avg(cnt: Int) {
        avgTime = avgTime / cnt
        avgWaitTime = avgWaitTime / cnt
    }
}
