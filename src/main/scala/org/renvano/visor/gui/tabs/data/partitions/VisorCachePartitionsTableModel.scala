package org.renvano.visor.gui.tabs.data.partitions

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils
import org.renvano.visor.gui.common.renderers._
import org.renvano.visor.gui.common.table.{VisorTableModel, VisorTableModelUpdateNotification}
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.model.data.VisorCache
import org.renvano.visor.gui.pref.VisorPreferences

import java.util.UUID
import javax.swing.table.{AbstractTableModel, TableCellRenderer}

class VisorCachePartitionsTableModel(cache: String) extends VisorTableModelUpdateNotification {
    // Holds data for partitions table.
    private case class PartitionsRow(nid: UUID, pId: Int, kCnt: Int, kDev: Double)

    // Holds data for totals table.
    private case class TotalsRow(nid: UUID, pType: String, pCnt: Int, pDev: Double, kCnt: Int, kMin: Int,
        kDev: Double, kMax: Int)

    private[this] val emptyParts = Seq.empty[PartitionsRow]
    private[this] val emptyTotals = Seq.empty[TotalsRow]

    private[this] var priData = emptyParts
    private[this] var bakData = emptyParts
    private[this] var totalsData = emptyTotals

    abstract class PartitionsTableModel(cols: Seq[String], tips: Seq[String])
        extends AbstractTableModel with VisorTableModel {
        assert(cols != null)

        val cnt = cols.size

        assert(cnt > 0)
        assert(tips != null)
        assert(tips.size == cnt)

        @impl def getColumnCount(): Int = cnt

        @impl def getToolTipText(col: Int): String =
            VisorGuiUtils.xmlElementToString(<html><b>{tips(col)}</b>{SORT_TOOLTIP_HTML}</html>)

        override def getColumnName(col: Int): String = cols(col)

        override def columnWidth(col: Int): Int = 0

        @impl def cellRenderer(col: Int): TableCellRenderer = {
            col match {
                case 0 ⇒ new VisorNodeId8CellRenderer
                case 1 ⇒ VisorNumberCellRenderer(VisorGuiUtils.xmlElementToString(<html><b>{cols(col)}</b> => %s</html>),
                    VisorNumberCellRendererMode.NUMBER)
                case 2 ⇒ new VisorHeatMapPercentCellRenderer(VisorPreferences.getHeatMap("renderers.cache.deviation.keys"), true)
                case _ ⇒ VisorNumberCellRenderer(VisorGuiUtils.xmlElementToString(<html><b>{cols(col)}</b> => %s</html>))
            }
        }

        override def columnComparator(col: Int): Option[java.util.Comparator[_]] = {
            col match {
                case 0 => VisorNodeId8CellRenderer.NODE_ID8_COMP
                case _ => None
            }
        }
    }

    private[this] val colNames = Seq("Node ID8", "Partition ID", "Keys Cnt, %", "Keys Cnt")
    private[this] val colTips = Seq("Node ID8", "Partition ID", "% Deviation Of Key Counts From Average Across All Partitions",
        "Number Of Keys In Partition")

    val priMdl = new PartitionsTableModel(colNames, colTips) {
        @impl def getRowCount(): Int = priData.size

        @impl def valueAt(row: Int, col: Int): Any = {
            val data = priData(row)

            col match {
                case 0 => data.nid
                case 1 => data.pId
                case 2 => data.kDev
                case 3 => data.kCnt
            }
        }

        @impl def selectionKeyAt(actualRow: Int): String = {
            val row = priData(actualRow)

            row.nid + "-" + row.pId
        }

        override def sortColumns: Seq[Int] = Seq(0, 1)
    }

    val bakMdl = new PartitionsTableModel(colNames, colTips) {
        @impl def getRowCount(): Int = bakData.size

        @impl def valueAt(row: Int, col: Int): Any = {
            val data = bakData(row)

            col match {
                case 0 => data.nid
                case 1 => data.pId
                case 2 => data.kDev
                case 3 => data.kCnt
            }
        }

        @impl def selectionKeyAt(actualRow: Int): String = {
            val row = bakData(actualRow)

            row.nid + "-" + row.pId
        }

        override def sortColumns: Seq[Int] = Seq(0, 1)
    }

    val totalsMdl = new PartitionsTableModel(
        Seq("Node ID8", "Type", "Parts Cnt", "Parts Cnt, %", "Keys Cnt", "Keys Cnt, Min", "Keys Cnt, %", "Keys Cnt, Max"),
        Seq("Node ID8", "Partitions Type", "Total Partitions Count On Node", "% Deviation Of Partitions Counts From Average Across " +
            "All Nodes", "Number Of Keys On Node", "Minimum Number Of Keys Across All Partitions On This Node",
            "% Deviation Of Key Counts From Average Across All Nodes", "Maximum Number Of Keys Across All Partitions On This Node")) {

        override def cellRenderer(col: Int): TableCellRenderer = {
            col match {
                case 0 ⇒ new VisorNodeId8CellRenderer
                case 1 ⇒ new VisorTextCellRenderer(0)
                case 2 ⇒ VisorNumberCellRenderer(VisorGuiUtils.xmlElementToString(<html><b>Partitions Count</b> => %s</html>))
                case 3 ⇒ new VisorHeatMapPercentCellRenderer(VisorPreferences.getHeatMap("renderers.cache.deviation.parts"), true)
                case 4 ⇒ VisorNumberCellRenderer(VisorGuiUtils.xmlElementToString(<html><b>Keys Count</b> => %s</html>))
                case 5 ⇒ VisorNumberCellRenderer(VisorGuiUtils.xmlElementToString(<html><b>Minimum Number Of Keys</b> => %s</html>))
                case 6 ⇒ new VisorHeatMapPercentCellRenderer(VisorPreferences.getHeatMap("renderers.cache.deviation.keys"), true)
                case 7 ⇒ VisorNumberCellRenderer(VisorGuiUtils.xmlElementToString(<html><b>Maximum Number Of Keys</b> => %s</html>))
            }
        }

        override def columnComparator(col: Int): Option[java.util.Comparator[_]] = {
            col match {
                case 0 => VisorNodeId8CellRenderer.NODE_ID8_COMP
                case _ => None
            }
        }

        @impl def getRowCount(): Int = totalsData.size

        @impl def valueAt(row: Int, col: Int): Any = {
            val data = totalsData(row)

            col match {
                case 0 => data.nid
                case 1 => data.pType
                case 2 => data.pCnt
                case 3 => data.pDev
                case 4 => data.kCnt
                case 5 => data.kMin
                case 6 => data.kDev
                case 7 => data.kMax
            }
        }

        @impl def selectionKeyAt(actualRow: Int): String = {
            val row = totalsData(actualRow)

            row.nid + "-" + row.pType
        }
    }

    def primaryKeys = priData.foldLeft(0)((x, row) => x + row.kCnt)

    def primaryParts = priData.size

    def backupKeys = bakData.foldLeft(0)((x, row) => x + row.kCnt)

    def backupParts = bakData.size

    def refresh(showBackupPartitions: Boolean) {
        // Deviation of `a` from `b` in percent, NaN when `b` is zero.
        def rel(a: Int, b: Int): Double = if (b == 0) Double.NaN else (a - b) * 100.0 / b

        def toModel(f: VisorCache => Seq[(Int, Int)], cacheNodes: Map[UUID, VisorCache]): Seq[PartitionsRow] = {
            val partitions = cacheNodes.map(n => f(n._2).map(p => { (n._1, p._1, p._2) })).flatten.toSeq.
                sortBy(p => (p._1, p._2))

            if (partitions.size > 0) {
                val k = partitions.foldLeft(0)((x, t) => x + t._3) / partitions.size

                val data = partitions.map(t => {
                    new PartitionsRow(nid = t._1, pId = t._2, kCnt = t._3, kDev = rel(t._3, k))
                })

                data.sortBy(row => -math.abs(row.kDev))
            }
            else
                emptyParts
        }

        def toTotals(data: Seq[PartitionsRow], pType: String): Seq[TotalsRow] = {
            if (data.size > 0) {
                val byNodes = data.groupBy(_.nid)

                val kmm = byNodes.mapValues(v => v.minBy(_.kCnt).kCnt -> v.maxBy(_.kCnt).kCnt)

                val t = byNodes.mapValues(g => {
                    g.foldLeft((0, 0))((b, a) => (b._1 + 1) -> (b._2 + a.kCnt))
                })

                val cnt = t.size
                val p = t.values.foldLeft(0)((x, v) => x + v._1) / cnt
                val k = t.values.foldLeft(0)((x, v) => x + v._2) / cnt

                val rows = t.toSeq.map(x => {
                    val mm = kmm(x._1)

                    new TotalsRow(nid = x._1, pType = pType, pCnt = x._2._1, pDev = rel(x._2._1, p),
                        kCnt = x._2._2, kMin = mm._1, kDev = rel(x._2._2, k), kMax = mm._2)
                })

                rows.sortBy(r => -math.abs(r.pDev))
            }
            else
                emptyTotals
        }

        val cacheNodes = VisorGuiModel.cindy.cacheNodes(cache)

        val primary = toModel(_.primaryPartitions, cacheNodes)
        val backup = toModel(_.backupPartitions, cacheNodes)

        val totals = toTotals(primary, "PRI") ++ (if (showBackupPartitions) toTotals(backup, "BAK") else Nil)

        VisorGuiUtils.eventQueue {
            fireBeforeModelChanged()

            priData = primary
            priMdl.notifyTableDataChanged()

            bakData = backup
            bakMdl.notifyTableDataChanged()

            totalsData = totals
            totalsMdl.notifyTableDataChanged()

            fireAfterModelChanged()
        }
    }
}
