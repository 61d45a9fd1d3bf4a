package org.renvano.visor.gui.tabs.data.partitions

import javax.swing.table.{AbstractTableModel, TableCellRenderer}
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.renderers._
import org.renvano.visor.gui.common.table.VisorTableModelUpdateNotification
import org.renvano.visor.gui.VisorGuiUtils
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common.table.VisorTableModel
import org.renvano.visor.gui.model.{VisorCache, VisorGuiModel}
import org.renvano.visor.gui.pref.VisorPreferences
import java.util.UUID

/**
 * Cache partition table model.
 */
class VisorCachePartitionsTableModel(cache: String) extends VisorTableModelUpdateNotification {
    /**
     * Base partitions per-node table model.
     */
    abstract class PartitionsTableModel(
        cols: Seq[String],
        tips: Seq[String])
        extends AbstractTableModel with VisorTableModel {
        assert(cols != null)

        val cnt = cols.size

        assert(cnt > 0)
        assert(tips != null)
        assert(tips.size == cnt)

        @impl def isColumnDraggable(col: Int) = true

        @impl def isColumnSortable(col: Int) = true

        @impl def getColumnCount() = cnt

        @impl def getToolTipText(col: Int): String = "<html><b>" + tips(col) + "</b>" + SORT_TOOLTIP

        override def getColumnName(col: Int): String = cols(col)

        override def columnWidth(col: Int) = 0

        @impl def cellRenderer(col: Int): TableCellRenderer = {
            col match {
                case 0 => new VisorNodeId8CellRenderer() // Node id8.
                case 2 => new VisorHeatMapPercentCellRenderer(VisorPreferences.getHeatMap("renderers.cache.deviation.keys"), asIs = true) // %.
                case _ => VisorNumberCellRenderer(<html><b>{cols(col)}</b> => %s</html>) // #.
            }
        }
    }

    /** Column names. */
    private[this] val colNames = Seq("Node, ID8", "Partition ID", "Keys Cnt, %", "Keys Cnt")

    /** Column tool tips. */
    private[this] val colTips = Seq("Node, ID8", "Partition ID", "% Deviation Of Key Counts From Average Across All Partitions",
        "Number Of Keys In Partition")

    /** Empty partitions. */
    private[this] val emptyParts = Seq.empty[PartitionsRow]

    /** Empty totals. */
    private[this] val emptyTotals = Seq.empty[TotalsRow]

    /** Primary partitions data. */
    private[this] var priData = emptyParts

    /** Backup partitions data. */
    private[this] var bakData = emptyParts

    /** Totals data. */
    private[this] var totalsData = emptyTotals

    /**
     * Rebuild models data.
     *
     * @param showBackupPartitions If `true` then add backup partitions into totals calculation.
     */
    def refresh(showBackupPartitions: Boolean) {
        val cacheNodes = VisorGuiModel.cindy.cacheNodes(cache)

        /**
         * Relative deviation.
         *
         * @param a B value.
         * @param b A value.
         * @return Relative deviation of B from A in percent.
         */
        def rel(a: Int, b: Int): Double =
            if (b == 0)
                Double.NaN
            else
                ((a - b) * 100d) / b

        /**
         * Create data model.
         *
         * @param f Function that takes cache data and returns sequence of (partition ID, key count) pairs.
         */
        def toModel(f: (VisorCache) => Seq[(Int, Int)], map: Map[UUID, VisorCache]): Seq[PartitionsRow] = {
            val partitions = map.map(n => f(n._2).map(p => (n._1, p._1, p._2))).flatten.toSeq.sortBy(_._1)

            if (partitions.size > 0) {
                val k =  partitions.foldLeft(0)(_ + _._3) / partitions.size

                partitions.map(t => PartitionsRow(t._1, t._2, t._3, rel(t._3, k))).sortBy(x => -math.abs(x.kDev))
            }
            else
                emptyParts
        }

        /**
         * Create totals data model.
         *
         * @param data Partitions data.
         * @param pType value for PType column.
         */
        def toTotals(data: Seq[PartitionsRow], pType: String): Seq[TotalsRow] = {
            if (data.size > 0) {
                val byNodes = data.groupBy(_.nid)

                val kmm = byNodes mapValues (v => (v.minBy(_.kCnt).kCnt, v.maxBy(_.kCnt).kCnt))

                // nodeId -> (partsNumber, keysNumber)
                val t = byNodes mapValues (g => g.foldLeft((0, 0))((b, a) => (b._1 + 1, b._2 + a.kCnt)))

                val cnt = t.size

                val p = t.values.foldLeft(0)(_ + _._1) / cnt
                val k = t.values.foldLeft(0)(_ + _._2) / cnt

                t.toSeq.map(x => {
                    val mm = kmm(x._1)

                    TotalsRow(x._1, pType, x._2._1, rel(x._2._1, p), x._2._2, mm._1, rel(x._2._2, k), mm._2)
                }).sortBy(x => -math.abs(x.pDev))
            }
            else
                emptyTotals
        }

        val primary = toModel(_.primaryPartitions, cacheNodes)
        val backup = toModel(_.backupPartitions, cacheNodes)

        var totals = toTotals(primary, "PRI")

        if (showBackupPartitions)
            totals = totals ++ toTotals(backup, "BAK")

        VisorGuiUtils.eventQueue {
            fireBeforeModelChanged()

            priData = primary
            priMdl.fireTableDataChanged()

            bakData= backup
            bakMdl.fireTableDataChanged()

            totalsData = totals
            totalsMdl.fireTableDataChanged()

            fireAfterModelChanged()
        }
    }

    /** Primary partitions table model. */
    val priMdl = new PartitionsTableModel(colNames, colTips) {
        @impl def getRowCount = priData.size

        @impl def getValueAt(row: Int, col: Int): AnyRef = {
            val data = priData(row)

            col match {
                case 0 => data.nid
                case 1 => data.pId.asInstanceOf[AnyRef]
                case 2 => data.kDev.asInstanceOf[AnyRef]
                case 3 => data.kCnt.asInstanceOf[AnyRef]
            }
        }
    }

    /** Backup partitions table model. */
    val bakMdl = new PartitionsTableModel(colNames, colTips) {
        @impl def getRowCount = bakData.size

        @impl def getValueAt(row: Int, col: Int): AnyRef = {
            val data = bakData(row)

            col match {
                case 0 => data.nid
                case 1 => data.pId.asInstanceOf[AnyRef]
                case 2 => data.kDev.asInstanceOf[AnyRef]
                case 3 => data.kCnt.asInstanceOf[AnyRef]
            }
        }
    }

    /** Totals table model. */
    val totalsMdl = new PartitionsTableModel(
        Seq("Node, ID8", "Type", "Parts Cnt", "Parts Cnt, %", "Keys Cnt", "Keys Cnt, Min", "Keys Cnt, %", "Keys Cnt, Max"),
        Seq("Node, ID8", "Partitions Type", "Total Partitions Count On Node", "% Deviation Of Partitions Counts From Average Across All Nodes",
            "Number Of Keys On Node", "Minimum Number Of Keys Across All Partitions On This Node", "% Deviation Of Key Counts From Average Across All Nodes",
            "Maximum Number Of Keys Across All Partitions On This Node")) {
        @impl def getRowCount = totalsData.size

        @impl def getValueAt(row: Int, col: Int): AnyRef = {
            val data = totalsData(row)

            col match {
                case 0 => data.nid
                case 1 => data.pType
                case 2 => data.pCnt.asInstanceOf[AnyRef]
                case 3 => data.pDev.asInstanceOf[AnyRef]
                case 4 => data.kCnt.asInstanceOf[AnyRef]
                case 5 => data.kMin.asInstanceOf[AnyRef]
                case 6 => data.kDev.asInstanceOf[AnyRef]
                case 7 => data.kMax.asInstanceOf[AnyRef]
            }
        }

        override def cellRenderer(col: Int) = {
            col match {
                case 0 => new VisorNodeId8CellRenderer() // Node id8.
                case 1 => new VisorTextCellRenderer(0) // Partitions type.
                case 2 => VisorNumberCellRenderer(<html><b>Partitions Count</b> => %s</html>) // Partitions #.
                case 3 => new VisorHeatMapPercentCellRenderer(VisorPreferences.getHeatMap("renderers.cache.deviation.parts"), asIs = true) // Partitions %.
                case 4 => VisorNumberCellRenderer(<html><b>Keys Count</b> => %s</html>) // Keys #.
                case 5 => VisorNumberCellRenderer(<html><b>Minimum Number Of Keys</b> => %s</html>) // Keys min #.
                case 6 => new VisorHeatMapPercentCellRenderer(VisorPreferences.getHeatMap("renderers.cache.deviation.keys"), asIs = true) // Keys %.
                case 7 => VisorNumberCellRenderer(<html><b>Maximum Number Of Keys</b> => %s</html>) // Keys max #.
            }
        }
    }

    /**
     * Primary keys count.
     */
    def primaryKeys: Int = {
        priData.foldLeft(0)(_ + _.kCnt)
    }

    /**
     * Primary partitions count.
     */
    def primaryParts: Int = {
        priData.size
    }

    /**
     * Backup keys count.
     */
    def backupKeys: Int = {
        bakData.foldLeft(0)(_ + _.kCnt)
    }

    /**
     * Backup partitions count.
     */
    def backupParts: Int = {
        bakData.size
    }

    /**
     * Partitions row.
     *
     * @param nid Node ID.
     * @param pId Partition ID.
     * @param kCnt Keys count in partition.
     * @param kDev Deviation.
     */
    private case class PartitionsRow (
        nid: UUID,
        pId: Int,
        kCnt: Int,
        kDev: Double
    )

    /**
     * Totals row.
     *
     * @param nid Node ID.
     * @param pType Partitions type.
     * @param pCnt Number of partitions on node.
     * @param kCnt Number of keys in partitions.
     * @param kMin Minimum number of keys in partitions.
     * @param kMax Maximum number of keys in partitions.
     * @param pDev Relative deviation of partitions count from average in percent.
     * @param kDev Relative deviation of keys count from average in percent.
     */
    private case class TotalsRow (
        nid: UUID,
        pType: String,
        pCnt: Int,
        pDev: Double,
        kCnt: Int,
        kMin: Int,
        kDev: Double,
        kMax: Int
    )
}
